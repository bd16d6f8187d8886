/*
 * A SynchronousQueue whose consumers can be shut off: while the lock is set, poll and take return
 * null at once instead of receiving an element.
 */
package de.fenletec.ito.common.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class LockableSynchronousQueue<E> extends SynchronousQueue<E> {
    protected final SimpleLock pollLock = new SimpleLock();
    public LockableSynchronousQueue() {
    }
    public LockableSynchronousQueue(boolean fair) {
        super(fair);
    }
    public void setLock(boolean value) {
        if(value) pollLock.lock();
        else pollLock.unlock();
    }
    public boolean isLocked() {
        return(pollLock.isLocked());
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        // The lock is checked only on entry, so a consumer already waiting inside super.poll keeps
        // waiting after setLock(true).
        if(pollLock.isLocked()) return(null);
        else return(super.poll(timeout, unit));
    }

    @Override
    public E poll() {
        if(pollLock.isLocked()) return(null);
        else return(super.poll());
    }

    @Override
    public E take() throws InterruptedException {
        // Unlike the superclass, take can return null here, so callers must check for it.
        if(pollLock.isLocked()) return(null);
        else return(super.take());
    }
}
