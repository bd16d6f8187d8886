/*
 * Tests the security admin dialog, the account dialog and the applet against a security service
 * started in this JVM through SecurityServerTest.start. Setup logs in as admin and adds two
 * read-only accounts, each with one open session, so the session, account and group tables have
 * known rows. Helpers collect every JTable in a component tree, poll until some cell contains a
 * text, and check that the first row's selection colour survives its renderer. The tests read the
 * dialogs' fields directly and drive Swing through invokeAndWait.
 */
package de.fenletec.ito.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenletec.ito.common.rmi.ISecurityRemoteServer;
import de.fenletec.ito.common.rmi.SecurityServerTest;
import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.Group;
import de.fenletec.ito.common.security.Session;

import example.AppletHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The security admin windows against a running security service (under Xvfb where there is no display). */
public class SecurityGuiTest {
    /**
     * The same folder object as SecurityServerTest's; start calls newFolder on it, which needs the
     * folder this rule creates before the class and deletes after it.
     */
    @ClassRule
    public static TemporaryFolder tmp = SecurityServerTest.tmp;

    /**
     * Shared by all tests; admin is the administrator's session id.
     */
    static ISecurityRemoteServer remote;
    static Integer admin;

    @BeforeClass
    public static void startServer() throws Exception {
        // Under the name "Security" the service's port can later be read back with
        // SecurityServerTest.port, which the applet test needs.
        remote = SecurityServerTest.start("Security");
        admin = SecurityServerTest.login(remote);
        // The ReadOnly group of client 0.
        Group ro = remote.getGroup(admin, "ReadOnly", 0);
        for (String name : new String[] { "carol", "dave" }) {
            Account account = new Account(name, "pw".getBytes(), Client.getDefaultClient());
            account.addToGroup(ro);
            remote.addAccount(admin, account, 0);
            // Each account logs in once with the program name "SecurityGuiTest", so both show up
            // in the session table; their session ids are not kept.
            remote.connect(0, name, "pw", "127.0.0.1", "SecurityGuiTest");
        }
    }

    /**
     * Depth-first in component order; a JTable's own children are not searched.
     */
    static List<JTable> tables(Container c) {
        List<JTable> tables = new ArrayList<JTable>();
        for (Component child : c.getComponents()) {
            if (child instanceof JTable) {
                tables.add((JTable) child);
            } else if (child instanceof Container) {
                tables.addAll(tables((Container) child));
            }
        }
        return tables;
    }

    /**
     * True once any cell's string value contains the text; a null cell is compared as "null".
     */
    static boolean shows(Container c, String text) {
        for (JTable table : tables(c)) {
            for (int r = 0; r < table.getRowCount(); r++) {
                for (int col = 0; col < table.getColumnCount(); col++) {
                    if (String.valueOf(table.getValueAt(r, col)).contains(text)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries up to 100 times with 100 ms pauses, about 10 s; the empty task lets pending
     * event-thread updates run before the next look, and the final assertion gives a message
     * naming the text.
     */
    static void waitFor(Container c, String text) throws Exception {
        for (int i = 0; i < 100 && !shows(c, text); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
            });
        }
        assertTrue(text + " is not shown", shows(c, text));
    }

    /** A chosen row of a table that shows text keeps the selection background. */
    static void selectionShows(Container c, String text) throws Exception {
        // Uses the first table whose top-left cell contains the text and compares the prepared
        // renderer's background with the table's selection background.
        for (JTable table : tables(c)) {
            if (table.getRowCount() > 0 && String.valueOf(table.getValueAt(0, 0)).contains(text)) {
                SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
                assertEquals(table.getSelectionBackground(), table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getBackground());
                return;
            }
        }
        throw new AssertionError(text + " is not shown first in a table");
    }

    /**
     * Login names of every open session, as the admin sees them.
     */
    static List<String> sessionLogins() throws Exception {
        List<String> logins = new ArrayList<String>();
        for (Session session : remote.getSessions(admin)) {
            logins.add(session.account.getName());
        }
        return logins;
    }

    @Test
    public void dialogShowsSessionsAccountsGroupsAndClients() throws Exception {
        // One-element array to carry the dialog out of the lambda.
        SecurityDialog[] dialog = new SecurityDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new SecurityDialog(null, "Security", remote, admin, 0, false);
            dialog[0].open();
        });
        try {
            JTabbedPane tabs = dialog[0].tabbedPane;
            assertEquals(List.of("Sessions", "Accounts", "Groups", "Clients"),
                    List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2), tabs.getTitleAt(3)));
            // The program name appears once the sessions are loaded; carol once the accounts are.
            waitFor(dialog[0].sessionContainer, "SecurityGuiTest");
            waitFor(dialog[0].accountContainer, "carol");
            // a tab shows what was changed since it was last shown
            remote.addAccount(admin, new Account("erin", "pw".getBytes(), Client.getDefaultClient()), 0);
            SwingUtilities.invokeAndWait(() -> dialog[0].tabbedPane.setSelectedIndex(2));
            waitFor(dialog[0].groupContainer, "erin");
            // The Admin group is expected in the first row of one of the group tables.
            selectionShows(dialog[0].groupContainer, "Admin");

            // sorted by login name, last first: the first row is dave's session
            JTable sessions = dialog[0].sessionContainer.sessionTable;
            SwingUtilities.invokeAndWait(() -> {
                // A point 2 pixels inside the header of column 1; both clicks and the selection of
                // row 0 run in one event-thread task.
                int x = sessions.getTableHeader().getHeaderRect(1).x + 2;
                for (int click = 0; click < 2; click++) {
                    sessions.getTableHeader().dispatchEvent(new MouseEvent(sessions.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false));
                }
                sessions.setRowSelectionInterval(0, 0);
            });
            assertTrue(String.valueOf(sessions.getValueAt(0, 1)).contains("dave"));
            // Kills the session of the selected row, dave's, so afterwards only his login is
            // missing among the sessions.
            dialog[0].sessionContainer.killSessions();

            assertTrue(sessionLogins().contains(Account.DEFAULT_ACCOUNT_ADMIN));
            assertTrue(sessionLogins().contains("carol"));
            assertTrue(!sessionLogins().contains("dave"));
        } finally {
            // Disposed in the finally block, so a failed assertion leaves no dialog open.
            SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
        }
    }

    @Test
    public void accountDialogListsTheAccounts() throws Exception {
        AccountDialog[] dialog = new AccountDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            // load and updateAccounts run before the test waits for dave to appear.
            dialog[0] = new AccountDialog(null, "Accounts", false, remote, admin, 0);
            dialog[0].load();
            dialog[0].updateAccounts();
        });

        waitFor(dialog[0].getContentPane(), "dave");
        // "administrator" is expected in the first cell of one table.
        selectionShows(dialog[0].getContentPane(), "administrator");
        SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
    }

    @Test
    public void appletShowsTheSameThroughTheHost() throws Exception {
        SecurityDialogApplet applet = new SecurityDialogApplet();
        JFrame[] frame = new JFrame[1];
        // AppletHost runs the applet in a frame with these parameters, reusing the admin session
        // and the "Security" service's port.
        SwingUtilities.invokeAndWait(() -> frame[0] = new AppletHost(applet, new String[] { "server=localhost",
                "rmiport=" + SecurityServerTest.port("Security"), "sessionid=" + admin }).show());
        try {
            // The third entry of the parameter info is named sessionid.
            assertEquals("sessionid", applet.getParameterInfo()[2][0]);
            waitFor(applet.accountContainer, "carol");
            waitFor(applet.sessionContainer, "SecurityGuiTest");
        } finally {
            // Closing the host frame ends the applet in every outcome.
            SwingUtilities.invokeAndWait(() -> frame[0].dispatchEvent(new WindowEvent(frame[0], WindowEvent.WINDOW_CLOSING)));
        }
    }
}
