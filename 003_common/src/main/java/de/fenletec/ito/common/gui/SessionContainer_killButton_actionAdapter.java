/*
 * An action listener that holds one SessionContainer and calls its killSessions() for each action
 * event; nothing of the event itself is read.
 */
package de.fenletec.ito.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks on the kill button to SessionContainer.killSessions().
 */
class SessionContainer_killButton_actionAdapter implements ActionListener {
    SessionContainer adaptee;

    SessionContainer_killButton_actionAdapter(SessionContainer adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.killSessions();
    }

}
