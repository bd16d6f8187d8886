/*
 * Tests the database server monitor against a server started as its own process, and the window
 * that shows the results of an SQL entry with several statements. The first test locks queue 1 of
 * an admin session so three asynchronous entries stay there, sorts the queue viewer by clicks on
 * its header, deletes selected rows with the remove button and checks that the server and the
 * table agree. It then closes the monitor with a window-closing event and expects its threads to
 * end. The second test runs three statements directly, opens their result view, finds its frame by
 * title and expects one tab for each select statement.
 */
package de.fenletec.ito.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenletec.ito.common.TestDatabase;
import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.database.SqlExecutor;
import de.fenletec.ito.common.rmi.IDatabaseServer;
import de.fenletec.ito.common.security.Account;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.rmi.Naming;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Closing the monitor and the result window (under Xvfb where there is no display). */
public class MonitorTest {
    /**
     * Gives the server process its own working directory, deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void monitorDeletesQueuedEntriesAndClosingEndsItsThreads() throws Exception {
        int port = TestDatabase.freePort();
        // The process is destroyed in the finally block, so it does not outlive a failing test.
        Process server = TestDatabase.startServer(tmp.getRoot(), port);
        try {
            // Looks up the server's stub in the RMI registry on that port under the test service
            // name.
            IDatabaseServer remote = (IDatabaseServer) Naming.lookup("rmi://localhost:" + port + "/" + TestDatabase.SERVICE);
            // The returned id is the session used for every following remote call.
            Integer id = remote.connect(0, Account.DEFAULT_ACCOUNT_ADMIN, Account.DEFAULT_PASSWORD_ADMIN, "127.0.0.1", "MonitorTest");
            JFrame owner = new JFrame();
            DatabaseServerMonitorGui[] monitor = new DatabaseServerMonitorGui[1];
            // Everything is built and shown on the event thread, and invokeAndWait returns only
            // afterwards; the one-element array carries the monitor out of the lambda, which can
            // only capture effectively final locals.
            SwingUtilities.invokeAndWait(() -> {
                owner.setVisible(true);
                monitor[0] = new DatabaseServerMonitorGui(owner, "Monitor", remote, id);
                monitor[0].pack();
                monitor[0].setVisible(true);
            });
            assertEquals("Requests pro Sekunde\nMaximalzeit", monitor[0].requestsPerSecondPeekProgressBar.getToolTipText());

            SqlCacheViewer viewer = monitor[0].inQueueCacheViewer;
            // With queue 1 locked, the three entries stay in it, so the in-queue viewer has rows
            // to show and delete.
            remote.lockQueue(id, 1);
            for (int i = 1; i <= 3; i++) {
                remote.executeAsyncron(id, new SQLEntry(0, "select " + i, null), false);
            }
            viewer.refresh();
            // SQL ID clicked twice: the view is sorted descending, unlike the cache.
            JTableHeader header = viewer.statementTable.getTableHeader();
            // Column 1 holds the SQL ID; each click lands 5 pixels inside its header cell.
            Rectangle column = header.getHeaderRect(1);
            for (int i = 0; i < 2; i++) {
                SwingUtilities.invokeAndWait(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, column.x + 5, column.y + 5, 1, false)));
            }
            Object chosen = viewer.statementTable.getValueAt(0, 1);
            // After the second click row 0 shows the highest id, which the assertion expects to
            // belong to the last queued entry, index 2.
            assertEquals(remote.getQueue(id, 1)[2].getId(), chosen);
            SwingUtilities.invokeAndWait(() -> viewer.statementTable.setRowSelectionInterval(0, 0));
            SwingUtilities.invokeAndWait(() -> viewer.rmButton.doClick());
            // The empty task returns only after the events posted by the remove click have run on
            // the event thread.
            SwingUtilities.invokeAndWait(() -> {
            });
            // The server's queue and the table both drop exactly the chosen entry, leaving 2 of 3.
            assertEquals(2, remote.getQueueLength(id, 1));
            for (SQLEntry left : remote.getQueue(id, 1)) {
                assertFalse(chosen.equals(left.getId()));
            }
            assertEquals(2, viewer.tableModel.getRowCount());
            assertFalse(chosen.equals(viewer.statementTable.getValueAt(0, 1)));

            // The refresh thread's updates keep the selection, so both chosen rows are removed.
            SwingUtilities.invokeAndWait(() -> viewer.refreshButton.doClick());
            // Selects both rows that are left.
            SwingUtilities.invokeAndWait(() -> viewer.statementTable.setRowSelectionInterval(0, 1));
            // Gives the refresh thread time to update the table while the two rows are selected,
            // before remove reads the selection.
            Thread.sleep(2500);
            SwingUtilities.invokeAndWait(() -> viewer.rmButton.doClick());
            SwingUtilities.invokeAndWait(() -> {
            });
            assertEquals(0, remote.getQueueLength(id, 1));
            assertEquals(0, viewer.tableModel.getRowCount());

            // Dispatched on the event thread, the closing event goes through the same listeners a
            // click on the window's close button would.
            SwingUtilities.invokeAndWait(() -> monitor[0].dispatchEvent(new WindowEvent(monitor[0], WindowEvent.WINDOW_CLOSING)));

            assertFalse(monitor[0].isVisible());
            assertFalse(monitor[0].mainThread.isAlive());
            // The execution queue viewer's thread gets up to 5 s to finish before it is checked.
            monitor[0].exeQueueCacheViewer.thread.join(5000);
            assertFalse(monitor[0].exeQueueCacheViewer.thread.isAlive());
            owner.dispose();
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    public void resultWindowShowsEachResultsStatementAndIsDisposedWhenClosed() throws Exception {
        // Three statements with one result slot each.
        SQLEntry entry = new SQLEntry(0, new String[] { "set @a = 1", "select 1", "select 2" }, new Object[3][]);
        // Runs directly on the test data source, with no server involved.
        SqlExecutor.execute(TestDatabase.dataSource(), entry, null);

        // The window opens asynchronously, so the loop looks for a visible frame with its title up
        // to 50 times every 100 ms, about 5 s.
        entry.viewDatabaseResult(null);
        JFrame result = null;
        for (int i = 0; i < 50 && result == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                result = f.isVisible() && "Datenbank Abfrage Ergebnis".equals(f.getTitle()) ? (JFrame) f : result;
            }
        }
        // An effectively final copy for the closing lambda.
        JFrame window = result;
        // The layout walked here: the tab pane is the content pane's first child, and each tab's
        // first child is a split pane whose top is a scroll pane around the SQL text.
        JTabbedPane tabs = (JTabbedPane) window.getContentPane().getComponent(0);
        assertEquals(2, tabs.getTabCount());
        for (int i = 0; i < 2; i++) {
            JScrollPane sql = (JScrollPane) ((JSplitPane) ((Container) tabs.getComponentAt(i)).getComponent(0)).getTopComponent();
            assertEquals("select " + (i + 1), ((JTextArea) sql.getViewport().getView()).getText());
        }
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));

        // Not displayable means the window was disposed, not just hidden.
        assertTrue(!window.isDisplayable());
    }
}
