/*
 * Puts a note label and a progress bar into a non-modal option-pane dialog, but only once the work
 * looks long enough. Callers build the monitor, feed it setProgress and poll isCanceled. Time is
 * counted from construction. close() is the one end point: it is reached from Cancel, from a
 * progress at or above the maximum, or from the caller. It drops the bar, so after it setProgress
 * and setMaximum do nothing, getMaximum gives 0 and getProgressBar gives null.
 */
package de.fenletec.ito.common.gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Works as javax.swing.ProgressMonitor does (the dialog pops up once the work looks long enough, and
 * closes when the maximum is reached or Cancel is pressed), and lends out its progress bar.
 */
public class ProgressMonitorExtended {
    private final Component parent;
    private final Object message;
    private final JLabel noteLabel;
    private JProgressBar progressBar;
    private JDialog dialog;
    private final long start = System.currentTimeMillis();
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    /**
     * Volatile so that a thread polling isCanceled sees a close() made on another thread.
     */
    private volatile boolean canceled;

    public ProgressMonitorExtended(Component parent, Object message, String note, int min, int max) {
        this.parent = parent;
        this.message = message;
        this.noteLabel = new JLabel(note);
        this.progressBar = new JProgressBar(min, max);
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgress(int progress) {
        if (progressBar == null) {
            return;
        }
        if (progress >= progressBar.getMaximum()) {
            close();
            return;
        }
        progressBar.setValue(progress);
        long elapsed = System.currentTimeMillis() - start;
        int done = progress - progressBar.getMinimum();
        int total = progressBar.getMaximum() - progressBar.getMinimum();
        // The dialog pops up at most once, and only after millisToDecideToPopup. It then pops up
        // if millisToPopup has passed, if nothing is done yet, or if the projected total time is
        // long. For example, 600 ms for 10 of 100 steps projects 600*100/10 = 6000 ms and pops up,
        // while 600 ms for 50 of 100 projects 1200 ms and does not.
        if (dialog == null && elapsed >= millisToDecideToPopup
                && (elapsed >= millisToPopup || done <= 0 || elapsed * total / done >= millisToPopup)) {
            JOptionPane pane = new JOptionPane(new Object[] { message, noteLabel, progressBar }, JOptionPane.INFORMATION_MESSAGE,
                    JOptionPane.DEFAULT_OPTION, null, new Object[] { "Cancel" });
            dialog = pane.createDialog(parent, "Progress...");
            // Non-modal, so setVisible returns and the caller's work goes on.
            dialog.setModal(false);
            // Pressing Cancel sets the pane's value, which closes the monitor and makes isCanceled
            // true.
            pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    close();
                }
            });
            dialog.setVisible(true);
        }
    }

    public void setNote(String note) {
        noteLabel.setText(note);
    }

    public void setMaximum(int max) {
        if (progressBar != null) {
            progressBar.setMaximum(max);
        }
    }

    public int getMaximum() {
        return progressBar == null ? 0 : progressBar.getMaximum();
    }

    public void setMillisToPopup(int millis) {
        millisToPopup = millis;
    }

    public void setMillisToDecideToPopup(int millis) {
        millisToDecideToPopup = millis;
    }

    /** True once Cancel was pressed or the monitor was closed. */
    public boolean isCanceled() {
        return canceled;
    }

    public void close() {
        canceled = true;
        progressBar = null;
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }
}
