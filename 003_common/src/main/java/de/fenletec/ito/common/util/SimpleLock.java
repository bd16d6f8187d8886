package de.fenletec.ito.common.util;

/**
 * A lock flag with no owner that never blocks: any thread may set or clear it, and readers only
 * look at it.
 */
public class SimpleLock {
    private volatile boolean locked;

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }
}
