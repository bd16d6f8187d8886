package de.fenletec.ito.common.util;

import java.util.concurrent.AbstractExecutorService;

/**
 * Callback for a task the given pool cannot accept; the pool itself is passed in so the handler
 * can act on it.
 */
public interface CompatibleRejectedExecutionHandler {
    /**
     * Called when the pool and queue are both full and
     * there is no thread to run after a task has finished
     */
    void rejectedExecution(Runnable command, AbstractExecutorService threadPool);
}
