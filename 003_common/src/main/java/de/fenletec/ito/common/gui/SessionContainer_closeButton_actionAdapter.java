/*
 * An action listener that holds one SessionContainer and calls its close() for each action event;
 * nothing of the event itself is read.
 */
package de.fenletec.ito.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks on the close button to SessionContainer.close().
 */
class SessionContainer_closeButton_actionAdapter implements ActionListener {
    SessionContainer adaptee;

    SessionContainer_closeButton_actionAdapter(SessionContainer adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.close();
    }

}
