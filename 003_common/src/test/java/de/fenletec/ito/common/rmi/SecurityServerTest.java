/*
 * Starts SecurityRemoteServer instances in this JVM, each on a fresh port with its own file-based
 * user store in a temporary folder, and reaches them through RMI lookups. start, login and port
 * are also used by SecurityGuiTest. The tests cover an admin managing groups, accounts and
 * sessions, a reader refused admin calls, a client's admin refused super admin calls, binding to a
 * taken port, a wrong password, and stop unexporting the service.
 */
package de.fenletec.ito.common.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenletec.ito.common.TestDatabase;
import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.FilesystemUserManager;
import de.fenletec.ito.common.security.Group;
import de.fenletec.ito.common.security.Role;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The security service over RMI on a free local port, with the XML user store. */
public class SecurityServerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static ISecurityRemoteServer remote;
    /**
     * Maps each service name started here to its registry port; start fills it.
     */
    static final Map<String, Integer> ports = new HashMap<String, Integer>();

    /** The registry port of a service started here. */
    public static int port(String service) {
        // get returns null for a name never started, and unboxing it to int then throws
        // NullPointerException.
        return ports.get(service);
    }

    public static ISecurityRemoteServer start(String service) throws Exception {
        // Each service gets a new folder, so no two services share accounts; the store is started
        // before the server uses it.
        FilesystemUserManager store = new FilesystemUserManager(tmp.newFolder().getPath(), "accounts.xml");
        store.start();
        int port = TestDatabase.freePort();
        ports.put(service, port);
        // The constructor exports and binds the service; the object itself is not kept, only the
        // stub from the lookup.
        new SecurityRemoteServer(port, "localhost", 0, service, store);
        return (ISecurityRemoteServer) Naming.lookup("rmi://localhost:" + port + "/" + service);
    }

    public static Integer login(ISecurityRemoteServer server) throws RemoteException {
        // The default administrator on client 0.
        return server.connect(0, Account.DEFAULT_ACCOUNT_ADMIN, Account.DEFAULT_PASSWORD_ADMIN, "127.0.0.1", "SecurityServerTest");
    }

    @BeforeClass
    public static void startServer() throws Exception {
        remote = start("SecurityRemoteServer");
    }

    /**
     * Takes a raw collection: accounts and groups by name, anything else by toString.
     */
    static List<String> names(Collection items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            names.add(item instanceof Account ? ((Account) item).getName() : item instanceof Group ? ((Group) item).getName() : item.toString());
        }
        return names;
    }

    @Test
    public void adminManagesAccountsGroupsAndSessions() throws Exception {
        Integer id = login(remote);
        assertTrue(remote.ping(id));
        Group ops = new Group("Ops", Client.getDefaultClient());
        ops.addRole(Role.getDefaultRoRole());
        remote.addGroup(id, ops, 0);
        Account carol = new Account("carol", "pw".getBytes(), Client.getDefaultClient());
        carol.addToGroup(ops);
        remote.addAccount(id, carol, 0);

        assertTrue(names(remote.getAccountList(id, 0)).contains("carol"));
        // The four default groups plus Ops.
        assertTrue(names(remote.getGroupList(id, 0)).containsAll(List.of("Admin", "ReadWrite", "ReadOnly", "ConnectOnly", "Ops")));
        // Only the default client exists, and there are four roles.
        assertEquals(1, remote.getClientList(id).size());
        assertEquals(4, remote.getRoleList(id, 0).size());

        Integer carolsSession = remote.connect(0, "carol", "pw", "127.0.0.1", "SecurityServerTest");
        // Two sessions, the admin's and carol's, both seen from either session.
        assertEquals(2, remote.getSessions(id).size());
        assertEquals(2, remote.getSessions(carolsSession).size());
        try {
            // Both calls must be refused with a message ending "No admin".
            remote.getAccountList(carolsSession, 0);
            fail("a reader is no admin");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("No admin"));
        }
        try {
            remote.stop(carolsSession);
            fail("a reader may not stop the server");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("No admin"));
        }

        // The admin ends carol's session, removes her account, then ends its own session.
        remote.disconnect(id, carolsSession);
        remote.rmAccount(id, carol.getId(), 0);
        assertTrue(!names(remote.getAccountList(id, 0)).contains("carol"));
        remote.disconnect(id);
    }

    @Test
    public void aClientsAdminKeepsToItsOwnClient() throws Exception {
        // A separate service, so the clients added here do not change the class service's client
        // list.
        ISecurityRemoteServer server = start("Clients");
        Integer superAdmin = login(server);
        Client five = new Client(5, "Five");
        server.addClient(superAdmin, five);
        server.addClient(superAdmin, new Client(6, "Six"));
        // The default admin group of client 5 belongs to that client.
        Group admins = Group.getDefaultAdminGroup(five);
        assertEquals(5, admins.getClient().getId());
        server.addGroup(superAdmin, admins, 5);
        Account dora = new Account("dora", "pw".getBytes(), five);
        dora.addToGroup(admins);
        server.addAccount(superAdmin, dora, 5);
        // dora is admin of client 5 but not super admin.
        Integer doras = server.connect(5, "dora", "pw", "127.0.0.1", "SecurityServerTest");

        // Each of the three calls must be refused with "No super admin"; String.valueOf keeps a
        // null message from throwing.
        for (int call = 0; call < 3; call++) {
            try {
                if (call == 0) {
                    server.rmClient(doras, 6);
                } else if (call == 1) {
                    server.chClient(doras, 6, new Client(6, "Mine"));
                } else {
                    server.disconnect(doras, 12345);
                }
                fail("call " + call + " was let through");
            } catch (RemoteException e) {
                assertTrue(call + ": " + e, String.valueOf(e.getMessage()).contains("No super admin"));
            }
        }
        // Nothing was changed: the default client plus 5 and 6 give 3.
        assertEquals(3, server.getClientList(superAdmin).size());
    }

    @Test
    public void aServerThatCannotBindSaysSo() throws Exception {
        // Port 0 takes a free port; the daemon thread accepts and closes connections until the
        // socket closes, so the port stays busy and the thread never keeps the JVM alive.
        try (ServerSocket taken = new ServerSocket(0)) {
            Thread closer = new Thread() {
                public void run() {
                    while (!taken.isClosed()) {
                        try {
                            taken.accept().close();
                        } catch (IOException e) {
                            // closed
                        }
                    }
                }
            };
            closer.setDaemon(true);
            closer.start();
            FilesystemUserManager store = new FilesystemUserManager(tmp.newFolder().getPath(), "accounts.xml");
            store.start();
            try {
                // Binding to the taken port must fail with "Could not bind" in the message.
                new SecurityRemoteServer(taken.getLocalPort(), "localhost", 0, "Unbound", store);
                fail("the server claims to be bound");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Could not bind"));
            }
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // A wrong password must throw with "Connection failed" in the message.
            remote.connect(0, Account.DEFAULT_ACCOUNT_ADMIN, "wrong", "127.0.0.1", "SecurityServerTest");
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Connection failed"));
        }
    }

    @Test
    public void stopUnbindsTheService() throws Exception {
        // Its own service, stopped through its own admin session, after which any ping must throw.
        ISecurityRemoteServer other = start("Other");
        other.stop(login(other));
        try {
            other.ping(1);
            fail("the service still answers");
        } catch (RemoteException e) {
            // no longer exported
        }
    }
}
