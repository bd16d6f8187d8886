/*
 * Runs the LDAP account and helper code against an UnboundID in-memory directory that is started
 * once for the class on a free port. The setup publishes host, port and search base as system
 * properties. LDAPAccount, created with only a uid and a client, therefore resolves under
 * o=Branch. LDAPUtils is given host and port directly. The dialog test drives LDAPSearchDialog
 * across the Swing event thread and a worker thread.
 */
package de.fenletec.ito.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.fenletec.ito.common.Components;
import de.fenletec.ito.common.ldap.LDAPSearchDialog;
import de.fenletec.ito.common.ldap.LDAPUtils;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP accounts and password checks against the in-memory directory seeded from stubs/ldap/directory.ldif
 * (o=TDS), with one more employee under o=Branch, the search base these tests configure.
 */
public class LdapTest {
    /**
     * Static because BeforeClass starts it and every test shares it; its port is known only after
     * startListening.
     */
    static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=TDS", "o=Branch");
        // Schema checking is off, so the employee object class can be added without a schema
        // definition for it.
        config.setSchema(null);
        // Port 0 lets the listener take a free port, which getListenPort reads back later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        // The path is relative to the working directory; false keeps existing entries instead of
        // clearing them first.
        directory.importFromLDIF(false, "../stubs/ldap/directory.ldif");
        // The second base gets its organization entry and its one employee added by hand.
        directory.add("dn: o=Branch", "objectClass: organization", "o: Branch");
        directory.add("dn: uid=BBranch,o=Branch", "objectClass: tdsEmployee", "uid: BBranch", "givenName: Berta", "sn: Branch",
                "mail: berta@localhost", "userPassword: pw");
        directory.startListening();
        System.setProperty("ldapHost", "127.0.0.1");
        // Set only after startListening, because the port is not known before then.
        System.setProperty("ldapPort", "" + directory.getListenPort());
        System.setProperty("ldapSearchBase", "o=Branch");
    }

    @AfterClass
    public static void stopDirectory() {
        // true also closes open connections, and the properties are cleared so later test classes
        // cannot point at a stopped server.
        directory.shutDown(true);
        System.clearProperty("ldapHost");
        System.clearProperty("ldapPort");
        System.clearProperty("ldapSearchBase");
    }

    @Test
    public void accountTakesItsContactDataFromTheConfiguredBase() {
        // Only a uid and a client are given, so the contact data must come from a lookup under the
        // configured base.
        LDAPAccount berta = new LDAPAccount("BBranch", Client.getDefaultClient());

        assertEquals("Berta", berta.getGivenName());
        assertEquals("Branch", berta.getLastName());
        assertEquals("berta@localhost", berta.getEmail());
    }

    @Test
    public void passwordIsCheckedByABind() throws Exception {
        assertTrue(new LDAPAccount("BBranch", Client.getDefaultClient()).checkPassword("pw".getBytes()));
        assertFalse(new LDAPAccount("BBranch", Client.getDefaultClient()).checkPassword("wrong".getBytes()));
        // This uid exists only under o=TDS, so under the configured o=Branch it is not found and
        // the check fails, even with the password that succeeds further down.
        assertFalse(new LDAPAccount("MMusterm", Client.getDefaultClient()).checkPassword("secret".getBytes()));
    }

    @Test
    public void theDirectoryOfTheLdifAnswersUnderItsOwnBase() throws Exception {
        // Here the helper connects directly and is asked about the LDIF base, where that uid does
        // exist.
        LDAPUtils tds = new LDAPUtils("127.0.0.1", directory.getListenPort(), 2, 3);
        assertTrue(tds.ldapConnect("MMusterm", "secret"));
        assertEquals("Mustermann", tds.getLastname("o=TDS", "MMusterm"));
    }

    @Test
    public void searchDialogGivesTheChosenUid() throws Exception {
        LDAPUtils ldap = new LDAPUtils("127.0.0.1", directory.getListenPort(), 2, 3);
        assertTrue(ldap.ldapConnect("MMusterm", "secret"));
        // A one-element array lets the lambdas assign and read the dialog, which is built on the
        // event thread.
        LDAPSearchDialog[] dialog = new LDAPSearchDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new LDAPSearchDialog(null, ldap));
        // findUID runs on a separate thread, and its result is collected only after OK is pressed
        // on the event thread.
        FutureTask<String> chosen = new FutureTask<String>(() -> dialog[0].findUID("EErika"));
        new Thread(chosen).start();
        JTable table = Components.find(dialog[0].getContentPane(), JTable.class);
        // Polls up to 100 times at 100 ms, about ten seconds, for the search results to fill the
        // table.
        for (int i = 0; i < 100 && table.getRowCount() == 0; i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> {
            // Selecting row 0 and calling the click handler with a null event replaces the user's
            // choice before OK.
            table.setRowSelectionInterval(0, 0);
            dialog[0].table_mouseClicked(null);
            dialog[0].okButton_actionPerformed(null);
        });

        assertEquals("EErika", chosen.get(10, TimeUnit.SECONDS));
        assertEquals("Musterfrau", table.getValueAt(0, 5));

        // a search without hits shows no rows and chooses nothing
        FutureTask<String> none = new FutureTask<String>(() -> dialog[0].findUID("zzz"));
        new Thread(none).start();
        // Waits until the new search has cleared the selection, which shows the empty result has
        // been loaded.
        for (int i = 0; i < 100 && table.getSelectedRow() >= 0; i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> dialog[0].okButton_actionPerformed(null));
        assertNull(none.get(10, TimeUnit.SECONDS));
        assertEquals(-1, table.getSelectedRow());
        dialog[0].dispose();
    }

    @Test
    public void namesThatAreNotLdifSafeAreNoAccounts() throws Exception {
        LDAPAccount mueller = new LDAPAccount("m\u00fcller", Client.getDefaultClient());

        assertFalse(mueller.checkPassword("x".getBytes()));
        // The helper with default settings refuses the same name as well.
        assertFalse(new LDAPUtils().ldapConnect("m\u00fcller", "x"));
    }
}
