/*
 * Checks the XML user store in a fresh temporary folder per test. The first start writes
 * accounts.xml with default roles, groups and the admin account. Each later store on the same
 * folder reads that file back, so changes made through one instance are checked through a new one.
 * The lookup by account name is shared with the database test.
 */
package de.fenletec.ito.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The XML user store: made on first start, saved after each change, read again on the next start. */
public class FilesystemUserManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FilesystemUserManager store() throws Exception {
        // Each call makes a new instance over the same folder and file, which is how persistence
        // is checked.
        FilesystemUserManager store = new FilesystemUserManager(tmp.getRoot().getPath(), "accounts.xml");
        store.start();
        return store;
    }

    /**
     * Linear search by exact name among client 0's accounts; returns null when none matches, so a
     * missing account turns into a NullPointerException in the caller.
     */
    static Account account(IUserManager store, String name) throws Exception {
        for (Account account : store.getAccountList(0)) {
            if (account.getName().equals(name)) {
                return account;
            }
        }
        return null;
    }

    @Test
    public void firstStartMakesTheDefaultsAndTheyAreReadBack() throws Exception {
        FilesystemUserManager first = store();
        assertTrue(new File(tmp.getRoot(), "accounts.xml").isFile());
        Account admin = account(first, Account.DEFAULT_ACCOUNT_ADMIN);
        assertTrue(admin.checkPassword(Account.DEFAULT_PASSWORD_ADMIN.getBytes()));

        FilesystemUserManager again = store();
        // Four groups and four roles, the same numbers the database store seeds for client 0.
        assertEquals(4, again.getGroupList(0).size());
        assertEquals(4, again.getRoleList().size());
        assertEquals("Admin", account(again, Account.DEFAULT_ACCOUNT_ADMIN).getPrimaryGroup().getName());
    }

    @Test
    public void editingAGroupKeepsItsMembersPrimaryGroup() throws Exception {
        FilesystemUserManager store = store();
        Group rw = store.getGroup(0, "ReadWrite");
        Account dave = new Account("dave", "pw".getBytes(), Client.getDefaultClient());
        // The account joins ReadWrite first and ReadOnly second, and the assertions expect
        // ReadWrite as its primary group.
        dave.addToGroup(rw);
        dave.addToGroup(store.getGroup(0, "ReadOnly"));
        store.addAccount(0, dave);

        // Rebuilt by hand with the same id, name, client, roles and members; only the e-mail
        // differs, so the change touches nothing but contact data.
        Group edited = new Group(rw.getId(), rw.getName(), rw.getClient());
        edited.setEmail("rw@localhost");
        for (Role role : rw.getRoles()) {
            edited.addRole(role);
        }
        for (Account member : rw.getMembers()) {
            edited.addMember(member);
        }
        store.chGroup(0, rw.getId(), edited);

        // Checked on the live instance and again after reloading the file, since either side could
        // lose the primary group.
        assertEquals("ReadWrite", account(store, "dave").getPrimaryGroup().getName());
        FilesystemUserManager again = store();
        assertEquals("ReadWrite", account(again, "dave").getPrimaryGroup().getName());
        assertEquals("rw@localhost", again.getGroup(0, "ReadWrite").getEmail());
    }

    @Test
    public void anAccountWithoutOwnContactDataFollowsItsGroup() throws Exception {
        FilesystemUserManager store = store();
        Group ro = store.getGroup(0, "ReadOnly");
        ro.setEmail("team@localhost");
        Account erin = new Account("erin", "pw".getBytes(), Client.getDefaultClient());
        erin.addToGroup(ro);
        // Without an address of its own, the account reports its group's address.
        assertEquals("team@localhost", erin.getEmail());
        store.addAccount(0, erin);

        FilesystemUserManager again = store();
        Account read = account(again, "erin");
        // The account's own field is still null after the reload, and getEmail follows a later
        // change to the group's address.
        assertNull(read.email);
        read.getPrimaryGroup().setEmail("new@localhost");
        assertEquals("new@localhost", read.getEmail());
    }

    @Test
    public void accountCopiedIntoAnotherClientLeavesTheOldGroups() throws Exception {
        FilesystemUserManager store = store();
        Account admin = account(store, Account.DEFAULT_ACCOUNT_ADMIN);

        // Copying into client 7 keeps the password but none of the old client's groups, so no
        // primary group is left.
        Account copy = admin.createLike(new Client(7, "Seven"));

        assertEquals(7, copy.getClient().getId());
        assertTrue(copy.getGroups().isEmpty());
        assertNull(copy.getPrimaryGroup());
        assertTrue(copy.checkPassword(Account.DEFAULT_PASSWORD_ADMIN.getBytes()));
    }
}
