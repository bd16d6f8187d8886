/*
 * Starts DatabaseServer as its own process once for the class, after creating table queue_t with
 * two rows directly on the test database, and drives it through DatabaseClient and raw
 * IDatabaseServer calls over RMI. The tests cover synchronous and asynchronous results, the
 * command-line client, locking queues 0, 1 and 3 so that entries wait and then run once unlocked,
 * the monitor's tabs, and stopping a second server process with the -stop option. Every test opens
 * its own admin client; the class server is killed after the last test.
 */
package de.fenletec.ito.common.rmi;

import static de.fenletec.ito.common.Components.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenletec.ito.common.TestDatabase;
import de.fenletec.ito.common.database.DatabaseClient;
import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.database.SqlExecutor;
import de.fenletec.ito.common.gui.DatabaseServerMonitorGui;
import de.fenletec.ito.common.security.Account;
import de.fenletec.ito.common.util.MonitorRejectedExecutionHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DatabaseServer as its own process on the test database, and its clients over RMI. */
public class DatabaseServerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests of the class.
     */
    static int rmiport;
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Dropping the table first lets the create succeed when it is left over from an earlier
        // run; the rows are (1, 'a') and (2, 'b').
        SqlExecutor.execute(TestDatabase.dataSource(), new SQLEntry(0, new String[] { "drop table if exists queue_t",
                "create table queue_t (id int, name varchar(20))", "insert into queue_t values (1, 'a'), (2, 'b')" }, new Object[3][]), null);
        rmiport = TestDatabase.freePort();
        server = TestDatabase.startServer(tmp.getRoot(), rmiport);
    }

    @AfterClass
    public static void stopServer() {
        server.destroyForcibly();
    }

    static DatabaseClient client() throws Exception {
        // Logs in as the default administrator; start must run before the client is used.
        DatabaseClient client = new DatabaseClient("localhost", rmiport, TestDatabase.SERVICE, 0, Account.DEFAULT_ACCOUNT_ADMIN,
                Account.DEFAULT_PASSWORD_ADMIN, "DatabaseServerTest");
        client.start();
        return client;
    }

    @Test
    public void syncAndAsyncResultsComeBack() throws Exception {
        DatabaseClient client = client();
        // The result's string form puts one row per line, so ordering by id gives "a\nb".
        assertEquals("a\nb", client.executeSyncron(new SQLEntry(0, "select name from queue_t order by id", null)).toString());

        LinkedBlockingQueue<SQLEntry> results = new LinkedBlockingQueue<SQLEntry>();
        client.addDatabaseEventListener((program, ip, entry) -> results.add(entry));
        client.executeAsyncron(new SQLEntry(0, "select id from queue_t where name = 'b'", null), false);
        // poll returns null after 30 s, and calling toString on it then fails the test.
        assertEquals("2", results.poll(30, TimeUnit.SECONDS).toString());

        // a result fetched by its id leaves the output queue
        IDatabaseServer remote = client.getDatabaseServer();
        // A second session on the same server, used without the client.
        Integer session = remote.connect(0, Account.DEFAULT_ACCOUNT_ADMIN, Account.DEFAULT_PASSWORD_ADMIN, "127.0.0.1", "DatabaseServerTest");
        Integer id = remote.executeAsyncron(session, new SQLEntry(0, "select 7", null), false);
        // getEntry waits up to 30000 ms for the result; once fetched, the session's queue 2 must
        // be empty.
        assertEquals("7", remote.getEntry(session, id, false, 30000).toString());
        assertEquals(0, remote.getQueueLength(session, 2));
    }

    @Test
    public void clientProgramPrintsResults() throws Exception {
        File dir = tmp.newFolder();
        Process p = TestDatabase.java(dir, DatabaseClient.class.getName(), "-rmiport", "" + rmiport, "-service", TestDatabase.SERVICE,
                "-sqlmode", "syn", "-sql", "select name from queue_t where id = 1;update queue_t set id = id where 1 = 0");
        try {
            String out = "";
            // Reads out.txt every 100 ms, up to 300 times, about 30 s, until "null" shows up.
            for (int i = 0; i < 300 && !out.contains("null"); i++) {
                Thread.sleep(100);
                out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
            }
            assertTrue(out, out.startsWith("a\nnull"));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void lockedInputQueuesLoseNoEntryAndRunAsSoonAsUnlocked() throws Exception {
        DatabaseClient client = client();
        LinkedBlockingQueue<SQLEntry> results = new LinkedBlockingQueue<SQLEntry>();
        client.addDatabaseEventListener((program, ip, entry) -> results.add(entry));
        IDatabaseServer remote = client.getDatabaseServer();

        // With queue 0 locked, the first two entries are held; after the 500 ms pause the unlock
        // must release both, in order.
        remote.lockQueue(client.getConnectionId(), 0);
        client.executeAsyncron(new SQLEntry(0, "select 1", null), true);
        client.executeAsyncron(new SQLEntry(0, "select 2", null), true);
        Thread.sleep(500);
        remote.unlockQueue(client.getConnectionId(), 0);
        // next gives "-" on a timeout, so a missing result shows in the compared string, for
        // example "12-4".
        String got = next(results) + next(results);
        client.executeAsyncron(new SQLEntry(0, "select 3", null), true);
        // select 3 is sent before queue 1 is locked and select 4 while it is locked; together with
        // the unlock, the expected result order is 3 then 4.
        remote.lockQueue(client.getConnectionId(), 1);
        client.executeAsyncron(new SQLEntry(0, "select 4", null), false);
        got += next(results);
        remote.unlockQueue(client.getConnectionId(), 1);
        got += next(results);
        assertEquals("1234", got);
    }

    /** The next result within 10 s, or "-". */
    static String next(LinkedBlockingQueue<SQLEntry> results) throws InterruptedException {
        // poll returns null once 10 s pass with no result.
        SQLEntry e = results.poll(10, TimeUnit.SECONDS);
        return e == null ? "-" : e.toString();
    }

    @Test
    public void workRefusedByTheLockedExecutorRunsOnceUnlocked() throws Exception {
        // The server class must also be a MonitorRejectedExecutionHandler.
        assertTrue(MonitorRejectedExecutionHandler.class.isAssignableFrom(DatabaseServer.class));
        DatabaseClient client = client();
        LinkedBlockingQueue<SQLEntry> results = new LinkedBlockingQueue<SQLEntry>();
        client.addDatabaseEventListener((program, ip, entry) -> results.add(entry));
        IDatabaseServer remote = client.getDatabaseServer();

        // While queue 3 is locked, no result may arrive within 2 s; after the unlock it must
        // arrive within 30 s.
        remote.lockQueue(client.getConnectionId(), 3);
        client.executeAsyncron(new SQLEntry(0, "select 42", null), false);
        assertEquals(null, results.poll(2, TimeUnit.SECONDS));
        remote.unlockQueue(client.getConnectionId(), 3);

        assertEquals("42", results.poll(30, TimeUnit.SECONDS).toString());
    }

    @Test
    public void monitorShowsTheQueues() throws Exception {
        DatabaseClient client = client();
        // Queue 3 is empty before the monitor opens.
        assertEquals(0, client.getDatabaseServer().getQueueLength(client.getConnectionId(), 3));

        DatabaseServerMonitorGui[] gui = new DatabaseServerMonitorGui[1];
        SwingUtilities.invokeAndWait(() -> {
            gui[0] = new DatabaseServerMonitorGui(null, "Monitor", client.getDatabaseServer(), client.getConnectionId());
            gui[0].pack();
            gui[0].setVisible(true);
        });
        try {
            // The first tab pane in the monitor must have four tabs, the third being the execution
            // queue.
            JTabbedPane tabs = find(gui[0].getContentPane(), JTabbedPane.class);
            assertEquals(4, tabs.getTabCount());
            assertEquals("Execution Queue", tabs.getTitleAt(2));
        } finally {
            SwingUtilities.invokeAndWait(() -> gui[0].dispose());
        }
    }

    @Test
    public void stopEndsTheServerProcess() throws Exception {
        int port = TestDatabase.freePort();
        File dir = tmp.newFolder();
        // A second server on its own port and folder, so stopping it leaves the class server
        // running.
        Process other = TestDatabase.startServer(dir, port);
        Process stop = TestDatabase.java(tmp.newFolder(), DatabaseClient.class.getName(), "-rmiport", "" + port, "-service",
                TestDatabase.SERVICE, "-stop");
        assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
        // ended is true only if the process exited within 60 s; it is destroyed before the
        // assertion so a failure leaves no process behind.
        boolean ended = other.waitFor(60, TimeUnit.SECONDS);
        other.destroyForcibly();
        assertTrue("the server process is still running", ended);
    }
}
