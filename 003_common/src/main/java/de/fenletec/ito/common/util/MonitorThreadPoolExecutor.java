package de.fenletec.ito.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool whose threads run Workers, so that a monitor can see through the thread factory
 * which task each thread runs. While locked it takes no new work. Work it refuses goes to the
 * handler (as MonitorRejectedExecutionHandler where the handler is one).
 */
public class MonitorThreadPoolExecutor extends AbstractExecutorService {
    private final int corePoolSize;
    private final int maximumPoolSize;
    private final long keepAliveNanos;
    private final SynchronousQueue<Runnable> workQueue;
    private final MonitorThreadFactory threadFactory;
    private final CompatibleRejectedExecutionHandler handler;
    private final Set<Worker> workers = new HashSet<Worker>();
    private final AtomicInteger activeCount = new AtomicInteger();
    private int largestPoolSize;
    private volatile boolean shutdown;
    private volatile boolean locked;

    /** Runs its first task, then takes further tasks from the queue until it idles too long. */
    public class Worker implements Runnable {
        private volatile Runnable firstTask;

        Worker(Runnable firstTask) {
            this.firstTask = firstTask;
        }

        /** The task this worker runs now, or null while it waits for one. */
        public Runnable getFirstTask() {
            return firstTask;
        }

        public void run() {
            try {
                while (firstTask != null) {
                    activeCount.incrementAndGet();
                    try {
                        firstTask.run();
                    } finally {
                        activeCount.decrementAndGet();
                        firstTask = null;
                    }
                    firstTask = nextTask();
                }
            } finally {
                synchronized (workers) {
                    workers.remove(this);
                }
            }
        }

        private Runnable nextTask() {
            try {
                boolean core;
                synchronized (workers) {
                    core = workers.size() <= corePoolSize;
                }
                return shutdown ? null : core ? workQueue.take() : workQueue.poll(keepAliveNanos, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    public MonitorThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            SynchronousQueue workQueue, MonitorThreadFactory threadFactory, CompatibleRejectedExecutionHandler handler) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveNanos = unit.toNanos(keepAliveTime);
        this.workQueue = workQueue;
        this.threadFactory = threadFactory;
        this.handler = handler;
    }

    public void execute(Runnable command) {
        if (!shutdown && !locked) {
            if (workQueue.offer(command)) {
                return;
            }
            synchronized (workers) {
                if (workers.size() < maximumPoolSize) {
                    Worker worker = new Worker(command);
                    workers.add(worker);
                    largestPoolSize = Math.max(largestPoolSize, workers.size());
                    threadFactory.newThread(worker).start();
                    return;
                }
            }
        }
        if (handler instanceof MonitorRejectedExecutionHandler) {
            ((MonitorRejectedExecutionHandler) handler).rejectedExecution(command, this);
        } else {
            handler.rejectedExecution(command, this);
        }
    }

    public int getActiveCount() {
        return activeCount.get();
    }

    public int getLargestPoolSize() {
        synchronized (workers) {
            return largestPoolSize;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLock(boolean value) {
        locked = value;
    }

    /** Takes no new work; idle workers end, busy ones end after their task. */
    public void shutdown() {
        shutdown = true;
        Runnable nothing = new Runnable() {
            public void run() {
            }
        };
        while (workQueue.offer(nothing)) {
            // a worker waiting for work runs nothing, then sees the shutdown and ends
        }
    }

    public List<Runnable> shutdownNow() {
        shutdown();
        return new ArrayList<Runnable>();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public boolean isTerminated() {
        synchronized (workers) {
            return shutdown && workers.isEmpty();
        }
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!isTerminated() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        return isTerminated();
    }
}
