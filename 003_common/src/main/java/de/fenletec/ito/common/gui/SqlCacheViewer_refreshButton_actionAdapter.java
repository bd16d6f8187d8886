package de.fenletec.ito.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that forwards every action event to refresh() on the viewer given at
 * construction, ignoring the event itself.
 */
class SqlCacheViewer_refreshButton_actionAdapter implements ActionListener{
    SqlCacheViewer adaptee;
    SqlCacheViewer_refreshButton_actionAdapter(SqlCacheViewer adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.refresh();
    }
}
