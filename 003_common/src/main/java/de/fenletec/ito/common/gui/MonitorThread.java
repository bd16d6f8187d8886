/*
 * Drives a progress monitor from a background thread. Callers queue notes with setProgressAndNote,
 * and run takes one note per wake and advances the bar by one on the Swing event thread. The
 * constructor builds the monitor on the event thread through invokeAndWait, so it exists before
 * start(), and the zero popup delays make it appear at once. The loop ends when cancel() is
 * called, the user cancels the monitor, or the count passes the monitor's maximum.
 */
package de.fenletec.ito.common.gui;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class MonitorThread extends Thread{
        ProgressMonitorExtended monitor;
        int current=0;
        Vector<String> notes;
        Component parent;
        String title;
        String message;
        int max;
        /**
         * Volatile so that a cancel() from another thread is seen by run's loop test.
         */
        volatile boolean canceled = false;
        public MonitorThread(String title, String message, Component parent, int max) {
            notes= new Vector<String>(max);
            this.parent=parent;
            this.max=max;
            this.title=title;
            this.message=message;
            // If invokeAndWait is interrupted or the runnable throws, the exception is dropped and
            // monitor may stay null, after which run and isCanceled would throw
            // NullPointerException.
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                monitor=  new ProgressMonitorExtended(parent,
                                        title,
                                        message, 0, max);
                                
                                monitor.getProgressBar().setStringPainted(true);
                                monitor.setMillisToDecideToPopup(0);
                                monitor.setMillisToPopup(0);
                                
                            }
                        });
                
            } catch (InvocationTargetException ex) {
                
            } catch (InterruptedException ex) {
            }
        }
        /**
         * The note is added under the notes lock, but the wake-up needs this object's lock, which
         * run holds from its empty check until wait() releases it. So the notify cannot fall
         * between the check and the wait.
         */
        public void setProgressAndNote(String note) {
            synchronized(notes) {
                notes.addElement(note);
            }
            synchronized(this) {
                notifyAll();
            }
        }
        /**
         * Runs on the event thread, which is the only place current changes.
         */
        private void incProgress(String note) {
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (monitor.getProgressBar()==null)
                                return;
                            monitor.getProgressBar().setString(current+"");
                            monitor.setProgress(++current);
                            if (note!=null)
                                monitor.setNote(note);
                        }
                    });
        }
        
        public void run() {
            while (!isCanceled() && current<= monitor.getMaximum()) {
                synchronized (this) {
                    try {
                        // Waits only while no note is queued, so notes set before or between the
                        // wakes are all taken.
                        if (notes.isEmpty() && !isCanceled())
                            this.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt ends the thread at once, and any notes still queued are
                        // never shown.
                        return;
                    }
                }
                String note=null;
                synchronized (notes) {
                    if( notes.size()>0 ) {
                        note=notes.firstElement();
                        notes.removeElement(note);
                    }
                }
                incProgress(note);
            }
        }
        
        
        
        public boolean isCanceled() {
            return canceled || monitor.isCanceled();
        }
        /**
         * notifyAll wakes a run that is waiting with no notes, so it rechecks isCanceled and
         * leaves the loop.
         */
        public void cancel() {
            canceled = true;
            monitor.close();
            synchronized(this) {
                this.notifyAll();
            }
        }
        
    }
