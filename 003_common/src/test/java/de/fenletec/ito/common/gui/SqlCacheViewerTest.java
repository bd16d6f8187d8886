/*
 * Tests that SqlCacheViewer.refresh rebuilds its table from the Vector it shares with the caller.
 * A listener stub refuses removal and accepts locking, unlocking and refreshing, so only the
 * viewer's own table logic is exercised. Entries dropped from the cache must leave the table, a
 * remaining entry keeps its error message, a new entry with a session is added, and one without a
 * session id is not shown.
 */
package de.fenletec.ito.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.fenletec.ito.common.TestDatabase;
import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.database.SqlExecutor;

import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The monitor's queue table, merged with the server's queue on each refresh. */
public class SqlCacheViewerTest {

    /**
     * An entry with the given id and session id.
     */
    static SQLEntry entry(int session, int id, String sql) {
        SQLEntry e = new SQLEntry(id, sql, null);
        e.setSessionId(session);
        return e;
    }

    @Test
    public void refreshDropsGoneRowsAndUpdatesTheRightOne() throws Exception {
        Vector<SQLEntry> cache = new Vector<SQLEntry>();
        // rmEntry returns false; every other callback returns true.
        SqlCacheViewer viewer = new SqlCacheViewer(cache, new SQLCacheListener() {
            public boolean rmEntry(Vector<SQLEntry> queue, SQLEntry entry) {
                return false;
            }

            public boolean lockQueue(SqlCacheViewer v, Vector<SQLEntry> queue) {
                return true;
            }

            public boolean unlockQueue(SqlCacheViewer v, Vector<SQLEntry> queue) {
                return true;
            }

            public boolean refresh(SqlCacheViewer v, Vector<SQLEntry> queue) {
                return true;
            }
        });
        try {
            // The lock button's text before any lock.
            assertEquals("Queue running", viewer.lockQueueButton.getText());
            SQLEntry failed = entry(1, 3, "select no_such_column");
            try {
                // The column does not exist, so execution throws and failed keeps the error
                // message that column 4 shows later.
                SqlExecutor.execute(TestDatabase.dataSource(), failed, null);
            } catch (Exception ignored) {
                // the entry keeps its error
            }
            cache.add(entry(1, 1, "select 1"));
            cache.add(entry(1, 2, "select 2"));
            cache.add(failed);
            viewer.refresh();
            // The empty task waits for the table updates that refresh posts to the event thread.
            SwingUtilities.invokeAndWait(() -> {
            });

            // Removing index 0 twice drops ids 1 and 2, leaving the cache as ids 3, 4 and 5.
            cache.remove(0);
            cache.remove(0);
            cache.add(entry(1, 4, "select 4"));
            cache.add(new SQLEntry(5, "select 5", null)); // no session yet
            viewer.refresh();
            SwingUtilities.invokeAndWait(() -> {
            });

            // Traced: id 3 stays in row 0 with its error, id 4 follows in row 1 with no error, and
            // id 5, lacking a session, gives no row, so 2 rows.
            assertEquals(2, viewer.tableModel.getRowCount());
            assertEquals(3, viewer.tableModel.getValueAt(0, 1));
            assertEquals(failed.getExceptionMessage(), viewer.tableModel.getValueAt(0, 4));
            assertEquals(4, viewer.tableModel.getValueAt(1, 1));
            assertNull(viewer.tableModel.getValueAt(1, 4));
        } finally {
            // close in the finally block shuts the viewer down even when an assertion fails.
            viewer.close();
        }
    }
}
