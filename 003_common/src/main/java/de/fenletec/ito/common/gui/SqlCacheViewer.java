/*
 * Mirrors a shared vector of SQLEntry objects in a sortable table and routes reloads, removals and
 * queue locking through an SQLCacheListener. The constructor builds the components and starts a
 * non-daemon thread that calls refresh() every second while the refresh toggle is selected.
 * refresh() first asks listener.refresh(this, sqlCache). Only when that returns true does it merge
 * the cache into the rows on the event dispatch thread, holding the cache's lock. rmEntry()
 * removes a selected row only when the listener accepts the removal of its entry. With no
 * listener, refresh, removal and locking do nothing.
 */
package de.fenletec.ito.common.gui;

import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.database.SqlCacheEntry;
import de.fenletec.ito.common.util.SortableTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class SqlCacheViewer extends JPanel implements Runnable {
	JPanel main = new JPanel();
	ImageIcon deleteIcon;
	ImageIcon refreshIcon;
	ImageIcon playIcon;
	ImageIcon pauseIcon;

	BorderLayout borderLayout1 = new BorderLayout();
	JPanel center = new JPanel();
	JPanel south = new JPanel();
	JButton rmButton = new JButton();
	JScrollPane statementTableScroll = new JScrollPane();
	Vector<String> columnVector = new Vector<String>(5);
	/**
	 * DefaultTableModel keeps this vector as its own row list, so addRow and removeRow change it
	 * and its indexes are model row indexes. Each row holds session id, SQL id, SQL preview,
	 * executed flag and error message.
	 */
	Vector<Vector> dataVector = new Vector<Vector>(1000);
	DefaultTableModel tableModel = new DefaultTableModel(dataVector, columnVector);
	SortableTableModel tableModelSort = new SortableTableModel(tableModel);
	JTable statementTable = new JTable(tableModelSort);
	BorderLayout borderLayout2 = new BorderLayout();
	JToggleButton refreshButton = new JToggleButton();
	Integer id;
	/**
	 * Shared with the listener; the code here reads it while synchronized on it.
	 */
	Vector<SQLEntry> sqlCache;
	BorderLayout borderLayout3 = new BorderLayout();
	protected SQLCacheListener listener = null;
	protected Thread thread;
	JToggleButton lockQueueButton = new JToggleButton();

	public SqlCacheViewer(Vector<SQLEntry> sqlCache, final SQLCacheListener listener) {
		this.sqlCache = sqlCache;
		this.listener = listener;
		
		try {
			jbInit();
			// The thread field is set before start() because run() checks it for interruption. If
			// jbInit() throws, no thread is started and thread stays null, which close() allows
			// for.
			thread = new Thread(this, "SQLCacheViewer");
			thread.setDaemon(false);
			thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public SqlCacheViewer() {
		// An empty cache and no listener, so the viewer only shows an empty table.
		this(new Vector<SQLEntry>(0), null);
	}

	private void jbInit() throws Exception {
		columnVector.addElement("Session ID");
		columnVector.addElement("SQL ID");
		columnVector.addElement("SQL Statement");
		columnVector.addElement("Execution State");
		columnVector.addElement("Error State");
		tableModel.setDataVector(dataVector, columnVector);
		tableModelSort.setTableHeader(statementTable.getTableHeader());
		main.setLayout(borderLayout1);

		deleteIcon = new ImageIcon(SqlCacheViewer.class
				.getResource("images/toolbarButtonGraphics/general/Delete24.gif"));
		refreshIcon = new ImageIcon(SqlCacheViewer.class
				.getResource("images/toolbarButtonGraphics/general/Refresh24.gif"));
		playIcon = new ImageIcon(SqlCacheViewer.class
				.getResource("images/toolbarButtonGraphics/media/Play24.gif"));
		pauseIcon = new ImageIcon(SqlCacheViewer.class
				.getResource("images/toolbarButtonGraphics/media/Pause24.gif"));
		rmButton.setIcon(deleteIcon);
		rmButton.setText("Löschen");
		rmButton.addActionListener(new SqlCacheViewer_rmButton_actionAdapter(this));
		center.setLayout(borderLayout2);
		refreshButton.setIcon(refreshIcon);
		refreshButton.setText("Aktualisieren");
		refreshButton.addActionListener(new SqlCacheViewer_refreshButton_actionAdapter(this));
		this.setLayout(borderLayout3);
		lockQueueButton.setText("Queue running");
		// A click only forwards the new toggle state to the listener; setLock() is what changes
		// the icon and text.
		lockQueueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkLock();
			}
		});
		lockQueueButton.setIcon(playIcon);
		south.add(refreshButton, null);
		south.add(rmButton, null);
		south.add(lockQueueButton);
		main.add(center, BorderLayout.CENTER);
		main.add(south, BorderLayout.SOUTH);

		center.add(statementTableScroll, BorderLayout.CENTER);
		statementTableScroll.getViewport().add(statementTable, null);
		this.add(main, BorderLayout.CENTER);
	}

	public void open() {
		// Loads once even when the refresh toggle is off.
		refresh();
		this.setVisible(true);
	}

	void rmEntry() {

		// Deferred to the event dispatch thread, where the selection and the table model are read
		// and changed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int ids[] = statementTable.getSelectedRows();
				// The selected view rows are mapped to the model's rows and removed highest first, so
				// the lower indexes stay valid.
				for (int i = 0; i < ids.length; i++) {
					ids[i] = tableModelSort.modelIndex(ids[i]);
				}
				Arrays.sort(ids);

				for (int i = ids.length - 1; i >= 0; i--) {
					if (listener != null) {
						// The cache entry is found by the row's session id and SQL id, as refresh()
						// matches them. A row is removed from the table and from the cache only when
						// the listener accepts the removal.
						Vector row = dataVector.elementAt(ids[i]);
						SQLEntry entry = null;
						synchronized (sqlCache) {
							for (SQLEntry e : sqlCache) {
								// The loop does not stop at a match, so if several entries share
								// both ids the last one is taken.
								if (e != null && row.elementAt(0).equals(e.getSessionId()) && row.elementAt(1).equals(e.getId()))
									entry = e;
							}
						}
						// A row with no matching entry, or one whose removal the listener refuses,
						// stays in the table.
						if (entry != null && listener.rmEntry(sqlCache, entry)) {
							tableModel.removeRow(ids[i]);
							tableModel.fireTableRowsDeleted(ids[i], ids[i]);
							sqlCache.remove(entry);
						}
					}
				}
			}
		});
	}

	public void close() {
		if (thread != null && thread.isAlive()) {
			// run() then leaves its loop at the next check or during its one-second sleep.
			thread.interrupt();
		}
	}

	public void run() {
		// Aktualisieren per Thread
		while (!thread.isInterrupted()) {
			// refresh() runs on this worker thread, so listener.refresh() is called off the event
			// dispatch thread and only the merge is handed over.
			if (refreshButton.isSelected())
				refresh();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				thread.interrupt();
				break;
			}
		}
	}

	public void checkLock() {
		if (listener == null)
			return;
		boolean selected = lockQueueButton.isSelected();
		if (selected) {
			// Selected means locked, so the listener is told to lock the queue, and deselecting
			// asks it to unlock.
			listener.lockQueue(this, sqlCache);
		} else {
			listener.unlockQueue(this, sqlCache);
		}
	}

	/**
	 * setSelected fires no ActionEvent, so checkLock() is not called back. true switches to the
	 * pause icon and 'Queue locked', false to the play icon and 'Queue running'.
	 */
	public void setLock(boolean state) {
		lockQueueButton.setSelected(state);
		if (state) {
			lockQueueButton.setIcon(pauseIcon);
			lockQueueButton.setText("Queue locked");
		} else {
			lockQueueButton.setIcon(playIcon);
			lockQueueButton.setText("Queue running");
		}
	}

	public void refresh() {
		if (listener != null) {
			// A false return skips the merge and leaves the table as it is.
			if (listener.refresh(this, sqlCache)) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							// Holding the cache's lock through both steps keeps other code that
							// locks on the vector from changing it while the indexes below walk
							// it.
							synchronized (sqlCache) {
								// Schritt 1: Einträge des Caches in die Tabelle
								// übernehmen bzw. vorhandene Zeilen aktualisieren
								for (int i = 0; i < sqlCache.size(); i++) {
									SQLEntry entry = sqlCache.elementAt(i); // Da ändert sich die Länge nicht
									// an entry whose ids are still unset gets no row yet
									if (entry != null && entry.getSessionId() != null && entry.getId() != null) {

										// Rows are matched on session id and SQL id together. A
										// match only gets columns 3 and 4 updated, and an entry
										// with no match is appended as a new row.
										boolean found = false;
										int j = 0;
										while (j < dataVector.size()) {
											Vector row = dataVector.elementAt(j);
											int sessionId = (Integer) row.elementAt(0);
											int sqlId = (Integer) row.elementAt(1);

											if (sessionId == entry.getSessionId()) {
												if (sqlId == entry.getId()) { // Eintrag schon da: Status aktualisieren
													row.setElementAt(entry.isExecuted(), 3);
													row.setElementAt(entry.getExceptionMessage(), 4);
													tableModel.fireTableRowsUpdated(j, j);
													found = true;
													break;
												}
											}
											j++;
										}
										if (!found) {
											Vector row = new Vector(5);
											row.addElement(entry.getSessionId());
											row.addElement(entry.getId());
											row.addElement(SqlCacheEntry.previewSQL(entry));
											row.addElement(entry.isExecuted());
											row.addElement(entry.getExceptionMessage());
											tableModel.addRow(row);
											// addRow appended to dataVector, so its last index is
											// the new row.
											tableModel.fireTableRowsInserted(dataVector.size() - 1,
													dataVector.size() - 1);
										}
									}
								}

								// Schritt 2: Zeilen löschen, zu denen es keinen
								// Eintrag im Cache mehr gibt
								for (int j = 0; j < dataVector.size(); j++) {
									// Step 2 also rewrites the status columns of each kept row
									// through setValueAt.
									boolean found = false;
									Vector row = dataVector.elementAt(j);
									int sessionId = (Integer) row.elementAt(0);
									int sqlId = (Integer) row.elementAt(1);
									for (int i = 0; i < sqlCache.size(); i++) {
										SQLEntry entry = sqlCache.elementAt(i); // Da ändert sich die Länge nicht
										if (entry != null) {
											if (entry.getSessionId() != null && entry.getId() != null
													&& sessionId == entry.getSessionId()) {
												if (sqlId == entry.getId()) {
													tableModel.setValueAt(entry.isExecuted(), j, 3);
													tableModel.setValueAt(entry.getExceptionMessage(), j, 4);
													found = true;
													break;
												}
											}
										}
									}

									if (!found) { // Löschen der Zeile aus der
													// Tabelle, sie hat keinen
													// passenden Eintrag
													// (SessionID + SQLID) im Cache
										tableModel.removeRow(j);
										tableModel.fireTableRowsDeleted(j, j);
										// Stepping back re-examines index j, which now holds the
										// next row. With rows A, B, C and B removed at j = 1, j
										// becomes 0 and the loop's j++ brings it back to 1, which
										// is now C.
										j--;
									}
								}
							} // sync
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		}
	}
}
