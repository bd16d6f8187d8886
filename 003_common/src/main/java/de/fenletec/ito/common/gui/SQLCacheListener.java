package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.database.SQLEntry;

import java.util.Vector;

/**
 * Callbacks on a queue of SQLEntry objects: remove one entry, and lock, unlock or refresh the
 * queue for a given SqlCacheViewer. Each returns a boolean.
 */
public interface SQLCacheListener {
    public boolean rmEntry(Vector<SQLEntry> queue, SQLEntry entry );
    public boolean lockQueue(SqlCacheViewer sqlViewer, Vector<SQLEntry> queue);
    public boolean unlockQueue(SqlCacheViewer sqlViewer, Vector<SQLEntry> queue);
    public boolean refresh(SqlCacheViewer sqlViewer, Vector<SQLEntry> queue);
}
