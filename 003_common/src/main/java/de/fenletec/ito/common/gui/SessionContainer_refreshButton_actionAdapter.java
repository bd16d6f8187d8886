/*
 * An action listener that holds one SessionContainer and calls its refresh() for each action
 * event; nothing of the event itself is read.
 */
package de.fenletec.ito.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks on the refresh button to SessionContainer.refresh().
 */
class SessionContainer_refreshButton_actionAdapter implements ActionListener {
    SessionContainer adaptee;

    SessionContainer_refreshButton_actionAdapter(SessionContainer adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.refresh();
    }

}
