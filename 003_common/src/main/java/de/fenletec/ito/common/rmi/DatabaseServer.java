/*
 * Runs SQL entries for remote callers against a JDBC DataSource, with every entry point first
 * checking the caller's connect id against the inherited session manager. Synchronous calls run at
 * once on a connection kept per entry id. Asynchronous calls get a new id from a locked counter
 * and go into an ordered or an unordered input queue, and the thread that owns that queue is then
 * notified. The ordered thread drains its queue in order on one connection, while the unordered
 * thread hands entries to a thread pool; both put finished entries into an id-keyed output map and
 * onto the owner's session, where the getEntry and getAllEntries methods collect them. A
 * statistics thread turns request and response counters into per-second rates and peaks, and admin
 * calls can list, remove, lock and unlock queues or stop the server through finalize.
 */
package de.fenletec.ito.common.rmi;

import de.fenletec.ito.common.database.DatabaseClient;
import de.fenletec.ito.common.database.DatabaseManager;
import de.fenletec.ito.common.database.IDatabaseEventListener;
import de.fenletec.ito.common.database.SQLEntry;
import de.fenletec.ito.common.gui.LoginDialog;
import de.fenletec.ito.common.gui.LoginDialogSingleSignOn;
import de.fenletec.ito.common.gui.LookAndFeel;
import de.fenletec.ito.common.security.CommonSecurityException;
import de.fenletec.ito.common.security.FilesystemUserManager;
import de.fenletec.ito.common.security.IUserManager;
import de.fenletec.ito.common.security.Session;
import de.fenletec.ito.common.util.CompatibleRejectedExecutionHandler;
import de.fenletec.ito.common.util.Func;
import de.fenletec.ito.common.util.MonitorThreadFactory;
import de.fenletec.ito.common.util.MonitorRejectedExecutionHandler;
import de.fenletec.ito.common.util.MonitorThreadPoolExecutor;
import de.fenletec.ito.common.util.SimpleLock;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements both rejected-execution handler interfaces so the thread pool built in the
 * constructor calls back into this object when it has no free thread; Runnable is the statistics
 * loop run by mainThread.
 */
public class DatabaseServer extends SecurityRemoteServer
    implements IDatabaseServer, CompatibleRejectedExecutionHandler, MonitorRejectedExecutionHandler, Runnable
{
    // the database connection source

    private DataSource source;

    // used to get same connections for sql statements of

    // one session
    private final Hashtable<Integer,Connection> connectionSynchron =
        new Hashtable<Integer,Connection>(10);

    // the database info

    private String type;
    private String host;
    private String port;
    private String db;

    // the internal entry id (used as the unique identification key)

    private int id = 0;
    /**
     * A fair lock around the id counter, so concurrent executeAsyncron calls each get a distinct
     * id and waiting callers get the lock in arrival order.
     */
    private ReentrantLock idLock;

    // the input queues

    private ConcurrentLinkedQueue<SQLEntry> inSequencialQueue;
    /**
     * Entries here are handed to pool workers and may finish in any order; inSequencialQueue is
     * drained strictly in FIFO order by sequencialThread.
     */
    private ConcurrentLinkedQueue<SQLEntry> inConcurrentQueue;

    // the output queue

    private ConcurrentHashMap<Integer,SQLEntry> outQueue;

    // the threads for execution

    private Thread mainThread;
    /**
     * Each runner thread object is also the monitor its loop waits on and that wakeUpThreads
     * notifies.
     */
    private Thread sequencialThread;
    private Thread concurrentThread;

    /**
     * Runs EntryExecutor tasks; it is built with this server as its rejection handler and with
     * threadFactory, so getExecutionQueue can see its workers.
     */
    private MonitorThreadPoolExecutor concurrentExecutor;
    /**
     * Kept as a field because getExecutionQueue reads the runnables this factory has handed out.
     */
    private final MonitorThreadFactory threadFactory =
        new MonitorThreadFactory();

    // Threadpool defaults
    protected static final int DEFAULT_THREADPOOL_INIT_CONCURRENT_THREADS = 10;
    protected static final int DEFAULT_THREADPOOL_MAX_CONCURRENT_THREADS = 50;
    /**
     * Milliseconds, since the constructor passes TimeUnit.MILLISECONDS along with it.
     */
    protected static final long DEFAULT_THREADPOOL_KEEP_ALIVE_TIME = 60000L;
    /**
     * Milliseconds the rejection handler sleeps before it resubmits a task that the pool refused.
     */
    protected static final long DEFAULT_REJECT_HANDLER_SLEEP_TIME = 1000L;

    protected long rejectHandlerSleepTime = DEFAULT_REJECT_HANDLER_SLEEP_TIME;
    /**
     * A SynchronousQueue has no capacity, so a task is only accepted when a thread takes it at
     * once; with all threads busy at the maximum, the rejection handler runs instead. The fair
     * flag makes waiting threads be served in FIFO order.
     */
    protected final SynchronousQueue concurrentCommandQueue =
        new SynchronousQueue(true);

    // number of current requests

    protected long _currentRequests = 0;
    /**
     * Raw counters that every request and response path increments; run() turns them into rates
     * once per second and resets them to zero.
     */
    protected long _currentResponses = 0;
    /**
     * Rates from the last one-second interval, and below them the highest rate seen since start.
     */
    protected long _currentRequestsPerSecond = 0;
    protected long _currentResponsesPerSecond = 0;
    protected long _currentRequestsPerSecondPeek = 0;
    protected long _currentResponsesPerSecondPeek = 0;

    // the locks for the threads

    private final SimpleLock lockInputQueueOrdered = new SimpleLock();
    private final SimpleLock lockInputQueueUnOrdered = new SimpleLock();
    private final SimpleLock lockOutputQueue = new SimpleLock();

    /**
     * Set in finalize's finally block, so a second finalize call, for example from the shutdown
     * hook after stop, returns at once.
     */
    private boolean shutdown = false;

    /**
     * Holds the first server built in this JVM; later instances leave it unchanged.
     */
    private static IDatabaseServer _databaseServer;

    static final Logger logger = Logger.getLogger(DatabaseServer.class);

    /**
     * The same service/dbtype/dbhost/dbport/dbname path that the constructor registers with the
     * superclass.
     */
    protected String fullservice;

    /**
     * Sends this logger's output only to the console appender at INFO; additivity off keeps parent
     * loggers from printing each message a second time.
     */
    static
    {
        logger.removeAllAppenders();
        logger.addAppender(console);
        logger.setLevel(org.apache.log4j.Level.INFO);
        logger.setAdditivity(false);
    }

    /**
     * Uses the thread pool and rejection-sleep defaults declared above.
     */
    public DatabaseServer(int rmiport, String server, int port, String service,
                          String dbtype, String dbhost, String dbport,
                          String dbname, DataSource source,
                          IUserManager userManager)
        throws RemoteException
    {
        this(rmiport, server, port, service, dbtype, dbhost, dbport, dbname,
             source, DEFAULT_THREADPOOL_INIT_CONCURRENT_THREADS,
             DEFAULT_THREADPOOL_MAX_CONCURRENT_THREADS,
             DEFAULT_THREADPOOL_KEEP_ALIVE_TIME,
             DEFAULT_REJECT_HANDLER_SLEEP_TIME, userManager);
    }

    /**
     * Starts all three threads and the pool while the object is still being built, so a server is
     * fully active as soon as the constructor returns.
     */
    public DatabaseServer(int rmiport, String server, int port, String service,
                          String dbtype, String dbhost, String dbport,
                          String dbname, DataSource source,
                          int threadPoolNormConcurrentThreads,
                          int threadPoolMaxConcurrentThreads,
                          long threadPoolKeepAliveTime,
                          long rejectHandlerSleepTime,
                          IUserManager userManager)
        throws RemoteException
    {
        // The registered name joins five parts with slashes: service "S", type "db2", host "h",
        // port "1" and name "d" give "S/db2/h/1/d", and clients must use this same path.
        super(rmiport, server, port,
              service + "/" + dbtype + "/" + dbhost + "/" + dbport + "/" +
              dbname, userManager);

        fullservice =
            service + "/" + dbtype + "/" + dbhost + "/" + dbport + "/" +
            dbname;

        this.source = source;
        this.rejectHandlerSleepTime = rejectHandlerSleepTime;

        // Fair mode, so callers waiting in tryLock get the counter in arrival order.
        idLock = new ReentrantLock(true);

        inSequencialQueue = new ConcurrentLinkedQueue<SQLEntry>();
        inConcurrentQueue = new ConcurrentLinkedQueue<SQLEntry>();

        // Initial capacity only; the map grows as finished entries pile up uncollected.
        outQueue = new ConcurrentHashMap<Integer,SQLEntry>(100);

        // start the statistics thread and the threads for the ordered and

        // unordered execution in that order

        mainThread = new Thread(this, "DatabaseServer MainThread");
        mainThread.setPriority(Thread.NORM_PRIORITY);
        // Not a daemon, so this statistics thread keeps the JVM alive while the server runs; the
        // two queue threads below are daemons.
        mainThread.setDaemon(false);
        mainThread.start();

        sequencialThread = new Thread("DatabaseServer SequencialThread")
            {
                @Override
                public void run()
                {
                    sequencialRun();
                }
            };
        sequencialThread.setDaemon(true);
        // One below normal priority, so the queue runners yield to the statistics thread and to
        // callers.
        sequencialThread.setPriority(Thread.NORM_PRIORITY - 1);
        sequencialThread.start();

        concurrentThread = new Thread("DatabaseServer ConcurrentThread")
            {
                @Override
                public void run()
                {
                    concurrentRun();
                }
            };
        concurrentThread.setDaemon(true);
        concurrentThread.setPriority(Thread.NORM_PRIORITY - 1);
        concurrentThread.start();

        // Built only after the runner threads start; concurrentRun touches it only once the
        // unordered queue has entries, and that queue is empty at this point.
        concurrentExecutor =
            new MonitorThreadPoolExecutor(threadPoolNormConcurrentThreads,
                                          threadPoolMaxConcurrentThreads,
                                          threadPoolKeepAliveTime,
                                          TimeUnit.MILLISECONDS,
                                          concurrentCommandQueue,
                                          threadFactory, this);

        // Add shutdownhook to receive a notice when the system shuts down

        // without being stopped. if this happens finalize() will be called.

        Runtime.getRuntime().addShutdownHook(new Thread()
            {
                @Override
                public void run()
                {
                    // Any Throwable here is dropped, since the hook only runs as the JVM exits and
                    // finalize guards against a repeated shutdown.
                    try
                    {
                        DatabaseServer.this.finalize();
                    }
                    catch(Throwable ex)
                    {/* its already shutdown */
                    }
                }
            });

        // Make the first server accessible through getInstance()

        if(DatabaseServer._databaseServer == null)
            DatabaseServer._databaseServer = this;
    }

    /**
     * Returns the first server built in this JVM, or null if none has been built.
     */
    public static IDatabaseServer getInstance()
    {
        return DatabaseServer._databaseServer;
    }

    /**
     * executes one sql entry on a new connection
     * 
     * @param entry the sql entry to execute
     */
    private void execute(SQLEntry entry, final int[] topN)
    {
        // Opens a fresh connection with auto-commit off for one entry and always closes it
        // afterward; a failure to open is stored on the entry instead of being thrown. The pool
        // workers use this path.
        Connection connection = null;

        try
        {
            connection = source.getConnection();
            connection.setAutoCommit(false);
            // The connection overload records its own exceptions on the entry, so only errors from
            // getConnection or setAutoCommit reach the catch below.
            execute(entry, connection, topN);
        }
        catch(SQLException ex)
        {
            entry.setException(ex);
        }
        finally
        {
            try
            {
                // Errors while closing are ignored because the entry's outcome is already set.
                if(connection != null)
                {
                    if(!connection.isClosed())
                    {
                        connection.close();
                    }
                }
            }
            catch(SQLException ex)
            {
                // ignored
            }
        }
    }

    /**
     * executes one sql entry on the given connection
     * 
     * @param entry the sql entry to execute
     */
    @SuppressWarnings("unchecked")
    private void execute(SQLEntry entry, Connection connection, final int[] topN)
    {
        // Every exception from the entry's execution and from its close goes to
        // entry.setException, so this method never throws and callers read the outcome from the
        // entry itself.
        try
        {
            try
            {
                entry.execute(connection, null, true, topN);
            }
            catch(Exception ex1)
            {
                entry.setException(ex1);
            }
        }
        finally
        {
            try
            {
                // Runs in finally, so the entry is closed even when execute failed.
                entry.close();
            }
            catch(Exception ex2)
            {
                entry.setException(ex2);
            }
        }
    }

    /**
     * executes the command on a dedicated connection, identified by the id
     * of the entry.
     * 
     * @param entry The <code>SQLEntry</code> to execute.
     * @return a reference to the <code>SQLEntry</code>.
     */
    protected SQLEntry executeSynchron(SQLEntry entry, final int[] topN)
    {
        // Reuses the connection stored under the entry's id while it is open; otherwise it opens
        // one with auto-commit off and stores it. Entries sent with the same id therefore share
        // one connection, which stays open until finalize closes it.
        _currentRequests++;

        try
        {
            Connection con = null;

            synchronized(connectionSynchron)
            {
                con = connectionSynchron.get(entry.getId());
            }

            // A connection that was closed elsewhere is replaced, and put overwrites the old table
            // slot.
            if(con == null || con.isClosed())
            {
                con = source.getConnection();
                con.setAutoCommit(false);

                synchronized(connectionSynchron)
                {
                    connectionSynchron.put(entry.getId(), con);
                }
            }

            execute(entry, con, topN);
        }
        catch(SQLException ex)
        {
            // Covers failures in isClosed or getConnection; the entry still goes back to the
            // caller with the exception set on it.
            entry.setException(ex);

            logger.fatal("Failed to get connection", ex);
        }

        _currentResponses++;

        return entry;
    }

    /**
     * The synchronous path needs read and write access, while executeAsyncron needs only write
     * access.
     */
    public SQLEntry executeSyncron(Integer connectId, SQLEntry entry)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");
        if(!_sessionManager.canWrite(connectId))
            throw new RemoteException("No write access");

        // An empty topN array is passed through when the caller gives none.
        return executeSynchron(entry, new int[] {});
    }

    public SQLEntry executeSyncron(Integer connectId, SQLEntry entry,
                                   final int[] topN)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");
        if(!_sessionManager.canWrite(connectId))
            throw new RemoteException("No write access");

        return executeSynchron(entry, topN);
    }

    /**
     * Returns the new entry id, or -1 when the id lock is not free within 10 seconds or the wait
     * is interrupted; the request counter has already been raised in both cases.
     */
    public Integer executeAsyncron(Integer connectId, SQLEntry entry,
                                   boolean ordered)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");
        if(!_sessionManager.canWrite(connectId))
            throw new RemoteException("No write access");

        _currentRequests++;

        try
        {
            // tryLock with a timeout instead of lock, so a stuck holder cannot block an RMI call
            // without end.
            if(!idLock.tryLock(10000, TimeUnit.MILLISECONDS))
                return -1;
        }
        catch(InterruptedException ex)
        {
            return -1;
        }

        // set the internal id for the entry

        final int newid = id;

        // Ids start at 0 and go up by one for each accepted entry; the read and the increment both
        // happen under idLock.
        id++;

        idLock.unlock();

        // Overwrites any id the caller set; the session id is what later stops other sessions from
        // reading this entry.
        entry.setId(newid);
        entry.setSessionId(connectId);

        if(ordered)
            inSequencialQueue.add(entry);
        else
            inConcurrentQueue.add(entry);

        // Without this notify a new entry would wait up to 60 seconds for the runner's timed wait
        // to end.
        wakeUpThreads(ordered);

        return newid;
    }

    /**
     * ensures that the execution threads wakes up
     * 
     * @param ordered shall the commands executed ordered or unordered.
     */
    private void wakeUpThreads(boolean ordered)
    {
        if(ordered)
            synchronized(sequencialThread)
            {
                sequencialThread.notifyAll();
            }
        else
            synchronized(concurrentThread)
            {
                concurrentThread.notifyAll();
            }
    }

    /**
     * Polls isExecuted once per second until the entry is done or the wait passes the timeout; a
     * timeout of zero or less waits with no limit. With timeout 2500 the loop sleeps at 0, 1000
     * and 2000 and stops at 3000, because it compares with <=.
     */
    public SQLEntry getEntry(Integer connectId, Integer entryId, boolean ordered,
            int timeout)
        throws RemoteException, InterruptedException, QueueLockedException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");

        // Checked before the wait and again after each sleep, so locking the output queue also
        // cancels waits already under way.
        if(lockOutputQueue.isLocked())
            throw new QueueLockedException("Output queue is locked!");

        int sleeped = 0;

        while(!isExecuted(connectId, entryId, ordered) &&
              (timeout <= 0 || sleeped <= timeout))
            try
            {
                Thread.sleep(1000);

                sleeped += 1000;

                if(lockOutputQueue.isLocked())
                    throw new QueueLockedException("Output queue is locked!");
            }
            catch(InterruptedException ex)
            {
                // The interruption is reported to the remote caller as a RemoteException with the
                // cause attached.
                throw new java.rmi.RemoteException("sleep got interrupted!", ex);
            }

        // Checked once more to tell a finished entry apart from a timeout.
        if(isExecuted(connectId, entryId, ordered))
        {
            // get the entry from the output queue; once it is known to be this
            // session's, it leaves the queue

            final SQLEntry entry = outQueue.get(entryId);

            // Guards against an entry of another session under this id; isExecuted checked this
            // too, but the map may change between the two calls.
            if(entry != null && !connectId.equals(entry.getSessionId()))
            {
                throw new InterruptedException("could not retrieve entry for " +
                                               timeout + " ms!");
            }

            // If another call took the entry after isExecuted, entry is null here and null is
            // returned.
            if(entry != null)
            {
                outQueue.remove(entryId);
            }

            try
            {
                // get the user information for that session

                Session session = _sessionManager.getSession(connectId);

                if(session != null)
                {
                    // Also drops the entry from the session, so getEntry(connectId, timeout) and
                    // getAllEntries cannot return it a second time.
                    session.removeUserObject(entry);
                }
            }
            catch(CommonSecurityException ex)
            {
                getLogger().warn("SessionObject not found", ex);
            }

            // increase the response counter

            _currentResponses++;

            return entry;
        }
        else
        {
            throw new InterruptedException("could not retrieve entry for " +
                                           timeout + " ms!");
        }
    }

    /**
     * Returns whichever finished entry the session hands out next, whatever its id, with the same
     * once-per-second polling and timeout rule as the id-based getEntry.
     */
    public SQLEntry getEntry(Integer connectId, int timeout)
        throws RemoteException, InterruptedException, QueueLockedException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");

        if(lockOutputQueue.isLocked())
            throw new QueueLockedException("Output queue is locked!");

        int sleeped = 0;

        while((timeout <= 0 || sleeped <= timeout))
            try
            {
                // 0. check if the output queue is locked and return.

                if(lockOutputQueue.isLocked())
                    throw new QueueLockedException("Output queue is locked!");

                // 1. get the next entry from the output queue

                try
                {
                    // get the user information for that session

                    Session session = _sessionManager.getSession(connectId);

                    if(session != null)
                    {
                        // get the next sql result for this session

                        SQLEntry entry =
                            (SQLEntry)session.getUserObject(SQLEntry.class);

                        if(entry != null)
                        {
                            // The entry found through the session is also taken out of the
                            // id-keyed map, keeping the two views in step.
                            outQueue.remove(entry.getId());
                            _currentResponses++;

                            return entry;
                        }
                    }
                }
                catch(CommonSecurityException ex)
                {
                    // A missing session is only logged, and the loop goes on sleeping until the
                    // timeout.
                    getLogger().warn("SessionObject not found", ex);
                }

                Thread.sleep(1000);

                sleeped += 1000;
            }
            catch(InterruptedException ex)
            {
                throw new java.rmi.RemoteException("sleep got interrupted!", ex);
            }

        throw new InterruptedException("could not retrieve entry for " +
                                       timeout + " ms!");
    }

    /**
     * Collects every finished entry the session hands out, removing each from the output map. The
     * loop also keeps going while the output queue is locked, asking again without a pause until
     * it is unlocked and the session returns null.
     */
    public Collection<SQLEntry> getAllEntries(Integer connectId)
        throws RemoteException, QueueLockedException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");

        if(lockOutputQueue.isLocked())
            throw new QueueLockedException("Output queue is locked!");

        final Vector<SQLEntry> entries = new Vector<SQLEntry>();

        try
        {
            // get the user information for that session

            Session session = _sessionManager.getSession(connectId);

            if(session != null)
            {
                SQLEntry entry = null;

                // get the next sql result for this session

                do
                {
                    entry = (SQLEntry)session.getUserObject(SQLEntry.class);
                    if(entry != null)
                    {
                        outQueue.remove(entry.getId());
                        entries.addElement(entry);
                    }
                }
                while(entry != null || lockOutputQueue.isLocked());
            }
        }
        catch(CommonSecurityException ex)
        {
            getLogger().warn("SessionObject not found", ex);
        }

        // Responses are counted once per collected entry, and an empty result adds nothing.
        _currentResponses += entries.size();

        return entries;
    }

    /**
     * Answers false, not an exception, while the output queue is locked, and also when the id is
     * unknown or belongs to another session; an entry that failed counts as executed.
     */
    public boolean isExecuted(Integer connectId, Integer id, boolean ordered)
        throws RemoteException
    {
        // 1. search key in entryList

        // 2. isExecuted() of the entry

        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");

        if(lockOutputQueue.isLocked())
            return false;

        // Each poll also wakes the matching runner, so a caller waiting on the result nudges
        // execution forward.
        wakeUpThreads(ordered);

        final SQLEntry entry = outQueue.get(id);

        if(entry == null || !connectId.equals(entry.getSessionId()))
            return false;
        else
            return entry.isExecuted() || entry.getException() != null;
    }

    /**
     * Always returns an empty string.
     */
    @Override
    public String getVersion() throws RemoteException
    {
        return "";
    }

    /**
     * the sequencial queue handler thread. executes the sql commands in the
     * sequencial queue.
     */
    public void sequencialRun()
    {
        // Each pass opens one connection, runs every queued entry on it in FIFO order, closes it,
        // and then waits up to 60 seconds or until notified. If no connection can be had, the
        // entries stay queued for the next pass.
        SQLEntry entry = null;

        while(!sequencialThread.isInterrupted())
        {
            if(!lockInputQueueOrdered.isLocked())
            {
                Connection connection = null;
                try
                {
                    connection = source.getConnection();
                    connection.setAutoCommit(false);
                }
                catch(SQLException ex)
                {
                    logger.fatal("Failed to get connection", ex);
                }

                if(connection != null)
                {
                    // The lock is checked before each entry, so locking the queue stops the drain
                    // after the current entry instead of at the end of the batch.
                    while(!lockInputQueueOrdered.isLocked() &&
                          ((entry = inSequencialQueue.poll()) != null))
                    {
                        // Ordered entries share this batch's connection, and execute records every
                        // failure on the entry, so one bad entry does not stop the rest.
                        execute(entry, connection, new int[] {});

                        // put the entry into the output queue

                        outQueue.put(entry.getId(), entry);

                        Session userSession = null;
                        try
                        {
                            userSession =
                                _sessionManager.getSession(entry.getSessionId());
                        }
                        catch(CommonSecurityException ex2)
                        {}
                        // With no session found, the entry stays reachable only by id through
                        // getEntry with an entry id.
                        if(userSession != null)
                            userSession.putUserObject(entry);

                    }
                }

                try
                {
                    if(connection != null)
                        if(!connection.isClosed())
                            connection.close();
                }
                catch(SQLException ex)
                {
                    logger.warn("Failed to get disconnect", ex);
                }
            }

            synchronized(sequencialThread)
            {
                try
                {
                    // A timed wait, so queued entries are picked up within 60 seconds even if a
                    // notify is missed.
                    sequencialThread.wait(60000);
                }
                catch(InterruptedException ex)
                {
                    // InterruptedException clears the flag, so it is set again before returning,
                    // as finalize expects the thread to stop.
                    sequencialThread.interrupt();
                    return;
                }
            }
        }
    }

    /**
     * the concurrent queue handler thread. asigns sql commands to a parralel
     * thread (worker).
     */
    public void concurrentRun()
    {
        // Submits one EntryExecutor per pass of the inner loop while the queue is non-empty; each
        // task takes its own entry only once it runs, so more tasks than entries can be submitted,
        // and the extra ones find the queue empty and return.
        while(!concurrentThread.isInterrupted())
        {
            if(!lockInputQueueUnOrdered.isLocked())
            {
                while(!inConcurrentQueue.isEmpty() &&
                      !lockInputQueueUnOrdered.isLocked())
                {
                    // When the pool is full the rejection handler sleeps on this thread and
                    // resubmits, which slows this loop down to the pool's pace.
                    concurrentExecutor.execute(new EntryExecutor(inConcurrentQueue, outQueue));
                }
            }
            synchronized(concurrentThread)
            {
                try
                {
                    concurrentThread.wait(60000);
                }
                catch(InterruptedException ex)
                {
                    concurrentThread.interrupt();
                    return;
                }
            }
        }
    }

    /**
     * the entry executer workers (in a parrallel thread) execution thread class
     */
    class EntryExecutor implements Runnable
    {
        /**
         * Set when the task takes its entry; getExecutionQueue reads it to show what a worker is
         * running, and it is null before that.
         */
        SQLEntry entry;
        ConcurrentLinkedQueue<SQLEntry> inQueue;
        ConcurrentHashMap<Integer,SQLEntry> outQueue;

        public EntryExecutor(ConcurrentLinkedQueue<SQLEntry> inQueue,
                             ConcurrentHashMap<Integer,SQLEntry> outQueue)
        {
            this.inQueue = inQueue;
            this.outQueue = outQueue;
        }

        /**
         * Called by the rejection handler when its sleep is interrupted: the next queued entry is
         * taken and marked failed with that exception instead of being executed.
         */
        public void executionFailed(Exception ex)
        {
            _run(ex);
        }

        public void run()
        {
            _run(null);
        }

        /**
         * A null entry means other tasks emptied the queue first, so the task ends without effect;
         * otherwise it follows the same publish order as sequencialRun, output map first and
         * session second.
         */
        private void _run(Exception ex)
        {
            entry = inQueue.poll();

            Session userSession = null;

            if(entry == null)
                return;
            // Each unordered entry runs on its own fresh connection through the execute overload
            // that opens and closes one.
            if(ex == null)
                execute(entry, new int[] {});
            else
                entry.setException(ex);

            // put the entry into the output queue

            outQueue.put(entry.getId(), entry);

            try
            {
                userSession =
                    _sessionManager.getSession(entry.getSessionId());
            }
            catch(CommonSecurityException ex2)
            {}
            if(userSession != null)
                userSession.putUserObject(entry);
        }
    }

    @Override
    public void stop() throws RemoteException
    {
        // The no-argument stop is refused because shutting down needs an admin session id.
        throw new RemoteException("Use stop(Integer connectId) instead.");
    }

    /**
     * Only an admin may stop the server; that admin's own session is disconnected first, and every
     * error from disconnect or finalize is swallowed, so the remote caller always sees success.
     */
    @Override
    public void stop(Integer connectId) throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.isAdmin(connectId))
            throw new RemoteException("No admin");

        try
        {
            try
            {
                disconnect(connectId);
            }
            catch(RemoteException ex1)
            {/* ignored */
            }

            finalize();
        }
        catch(Throwable ex)
        {/* ignored */
        }
    }

    /**
     * Shuts the server down once: it interrupts the three threads, waits in one-second steps until
     * no pool worker is active, shuts the pool down and closes every connection kept for
     * synchronous calls. Errors are logged, and the shutdown flag is set even when a step fails.
     */
    @Override
    public void finalize() throws Throwable
    {
        if(shutdown)
            return;

        try
        {
            getLogger().info("Shutdown initiated.");

            super.finalize();

            // An interrupt ends each runner loop at its next isInterrupted check or wait.
            mainThread.interrupt();
            sequencialThread.interrupt();
            concurrentThread.interrupt();

            // Waits for running workers first, so entries already taken from the queue reach the
            // output map before the pool is shut down.
            while(concurrentExecutor.getActiveCount() > 0)
            {
                // there are still some workers active (running)

                Thread.sleep(1000);
            }

            try
            {
                concurrentExecutor.shutdown();
            }
            catch(Exception ex)
            {
                getLogger().warn("Shutdown failed:" + ex.getMessage());
            }

            // Only connections from executeSynchron are kept in this table; ordered and unordered
            // execution close their own.
            Enumeration<Connection> cons = connectionSynchron.elements();
            while(cons.hasMoreElements())
            {
                Connection con = cons.nextElement();
                try
                {
                    if(con != null)
                        if(!con.isClosed())
                            con.close();
                }
                catch(Exception ex)
                {
                    getLogger().warn("Shutdown problem:" + ex.getMessage());
                }
            }

            getLogger().info("Shutdown complete.");
        }
        catch(Throwable ex)
        {
            getLogger().warn("Shutdown failed:" + ex.getMessage());
        }
        finally
        {
            shutdown = true;
        }
    }

    /**
     * Admin only; codes 0 to 3 pick the ordered input, unordered input, output or in-execution
     * snapshot, and any other code throws.
     */
    public SQLEntry[] getQueue(Integer connectId, int queue)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.isAdmin(connectId))
            throw new RemoteException("No admin access");

        switch(queue)
        {
            case 0: // ordered input queue
                return getInputQueue(true);

            case 1: // unordered input queue
                return getInputQueue(false);

            case 2: // output queue
                return getOutputQueue();

            case 3: // entries in execution
                return getExecutionQueue();

            default:
                throw new RemoteException("No such queue");
        }
    }

    /**
     * removes the entry with the given id from an input or the output queue;
     * entries in execution are not removed.
     */
    public boolean removeEntry(Integer connectId, int queue, Integer entryId)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.isAdmin(connectId))
            throw new RemoteException("No admin access");

        switch(queue)
        {
            case 0: // ordered input queue
                return removeEntry(inSequencialQueue, entryId);

            case 1: // unordered input queue
                return removeEntry(inConcurrentQueue, entryId);

            case 2: // output queue
                return outQueue.remove(entryId) != null;

            case 3: // entries in execution
                return false;

            default:
                throw new RemoteException("No such queue");
        }
    }

    /**
     * Scans in queue order and removes the first entry whose id matches; it returns false when
     * none matches or when the entry was taken between the scan and the remove.
     */
    private boolean removeEntry(ConcurrentLinkedQueue<SQLEntry> inQueue, Integer entryId)
    {
        for(SQLEntry entry : inQueue)
            if(entryId.equals(entry.getId()))
                return inQueue.remove(entry);

        return false;
    }

    private SQLEntry[] getInputQueue(boolean ordered)
    {
        ConcurrentLinkedQueue<SQLEntry> inQueue = inConcurrentQueue;
        if(ordered)
            inQueue = inSequencialQueue;

        // If the queue changes size between size() and toArray, a larger queue yields a new array
        // and a smaller one leaves a null right after the last entry.
        SQLEntry[] array = new SQLEntry[inQueue.size()];
        return inQueue.toArray(array);
    }

    private SQLEntry[] getOutputQueue()
    {
        SQLEntry[] array = new SQLEntry[outQueue.size()];
        return outQueue.values().toArray(array);
    }

    /**
     * Asks the thread factory for its runnables, stops at the first null slot, and for each pool
     * worker whose task is an EntryExecutor adds that task's entry, which may be null if the task
     * has not taken one yet.
     */
    private SQLEntry[] getExecutionQueue()
    {
        Runnable[] runnables = threadFactory.getRunnables();
        Vector<SQLEntry> entries = new Vector<SQLEntry>(runnables.length);

        for(int i = 0; i < runnables.length && runnables[i] != null; i++)
        {
            if(runnables[i] instanceof MonitorThreadPoolExecutor.Worker)
            {
                final MonitorThreadPoolExecutor.Worker worker =
                    (MonitorThreadPoolExecutor.Worker)runnables[i];
                final Runnable task = worker.getFirstTask();

                if(task != null)
                {
                    if(task instanceof EntryExecutor)
                    {
                        entries.addElement(((EntryExecutor)task).entry);
                    }
                }
            }
        }

        SQLEntry[] array = new SQLEntry[entries.size()];
        entries.copyInto(array);

        return array;
    }

    /**
     * These getters return the values that run() sets once per second.
     */
    private long getRequestsPerSecond()
    {
        return _currentRequestsPerSecond;
    }

    private long getResponsesPerSecond()
    {
        return _currentResponsesPerSecond;
    }

    private long getRequestsPerSecondPeek()
    {
        return _currentRequestsPerSecondPeek;
    }

    private long getResponsesPerSecondPeek()
    {
        return _currentResponsesPerSecondPeek;
    }

    /**
     * Needs only read access, unlike getQueue; the codes match getQueue, and code 3 counts the
     * in-execution snapshot.
     */
    public int getQueueLength(Integer connectId, int queue)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");

        switch(queue)
        {
            case 0: // ordered input queue
                return getInputQueueLength(true);

            case 1: // unordered input queue
                return getInputQueueLength(false);

            case 2: // output queue
                return getOutputQueueLength();

            case 3: // entries in execution
                return getExecutionQueue().length;

            default:
                throw new RemoteException("No such queue");
        }
    }

    private int getInputQueueLength(boolean ordered)
    {
        if(ordered)
            return inSequencialQueue.size();
        else
            return inConcurrentQueue.size();
    }

    private int getOutputQueueLength()
    {
        return outQueue.size();
    }

    /**
     * Type codes: 0 requests per second, 1 peak requests per second, 2 responses per second, 3
     * peak responses per second, 4 active pool threads, 5 largest pool size reached.
     */
    public long getStatistic(Integer connectId, int type)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");

        switch(type)
        {
            case 0:
                return getRequestsPerSecond();

            case 1:
                return getRequestsPerSecondPeek();

            case 2:
                return getResponsesPerSecond();

            case 3:
                return getResponsesPerSecondPeek();

            case 4:
                return getExecutorThreadCount();

            case 5:
                return getExecutorThreadPeekCount();

            default:
                throw new RemoteException("No such statistic type");
        }
    }

    private int getExecutorThreadCount()
    {
        return concurrentExecutor.getActiveCount();
    }

    /**
     * The largest number of threads the pool has held at once since it was created.
     */
    private int getExecutorThreadPeekCount() throws RemoteException
    {
        return concurrentExecutor.getLargestPoolSize();
    }

    /**
     * Needs only read access; codes 0 to 2 read the flags of this class, and 3 asks the executor
     * for its own lock state.
     */
    public boolean isQueueLocked(Integer connectId, int queue)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.canRead(connectId))
            throw new RemoteException("No read access");

        switch(queue)
        {
            case 0: // ordered input queue
                return lockInputQueueOrdered.isLocked();

            case 1: // unordered input queue
                return lockInputQueueUnOrdered.isLocked();

            case 2: // output queue
                return lockOutputQueue.isLocked();

            case 3: // executor
                return concurrentExecutor.isLocked();

            default:
                throw new RemoteException("No such queue");
        }
    }

    /**
     * Admin only; locking an input queue makes its runner stop taking entries, and locking the
     * output queue makes the getters throw QueueLockedException.
     */
    public void lockQueue(Integer connectId, int queue) throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.isAdmin(connectId))
            throw new RemoteException("No admin access");

        switch(queue)
        {
            case 0: // ordered input queue
                lockInputQueueOrdered.lock();
                break;

            case 1: // unordered input queue
                lockInputQueueUnOrdered.lock();
                break;

            case 2: // output queue
                lockOutputQueue.lock();
                break;

            case 3: // executor
                concurrentExecutor.setLock(true);
                break;

            default:
                throw new RemoteException("No such queue");
        }
    }

    /**
     * Unlocking an input queue also wakes its runner, so queued entries run at once instead of
     * after the 60-second wait.
     */
    public void unlockQueue(Integer connectId, int queue)
        throws RemoteException
    {
        if(!_sessionManager.isConnected(connectId))
            throw new RemoteException("Not connected");

        if(!_sessionManager.isAdmin(connectId))
            throw new RemoteException("No admin access");

        switch(queue)
        {
            case 0: // ordered input queue
                lockInputQueueOrdered.unlock();
                wakeUpThreads(true);
                break;

            case 1: // unordered input queue
                lockInputQueueUnOrdered.unlock();
                wakeUpThreads(false);
                break;

            case 2: // output queue
                lockOutputQueue.unlock();
                break;

            case 3: // executor
                concurrentExecutor.setLock(false);
                break;

            default:
                throw new RemoteException("No such queue");
        }
    }

    /**
     * Runs on the submitting thread, concurrentThread, when the pool refuses a task: it sleeps
     * rejectHandlerSleepTime and resubmits, and a repeated refusal comes back through this
     * handler. Every task this class submits is an EntryExecutor, so the cast on interruption
     * holds for them.
     */
    public void rejectedExecution(Runnable r,
                                  MonitorThreadPoolExecutor executor)
    {
        try
        {
            getLogger().debug("Execution of cmd paused because max threads reached.");
            Thread.sleep(rejectHandlerSleepTime);

            executor.execute(r);
        }
        catch(InterruptedException ex)
        {
            final EntryExecutor e = (EntryExecutor)r;
            e.executionFailed(ex);
        }
    }

    /**
     * The same pause-and-retry rule for callers that pass a plain AbstractExecutorService.
     */
    public void rejectedExecution(Runnable r,
                                  AbstractExecutorService executor)
    {
        try
        {
            getLogger().debug("Execution of cmd paused because max threads reached.");
            Thread.sleep(rejectHandlerSleepTime);

            executor.execute(r);
        }
        catch(InterruptedException ex)
        {
            final EntryExecutor e = (EntryExecutor)r;
            e.executionFailed(ex);
        }
    }

    /**
     * Once per second it copies the counters, sleeps, and takes the difference as the rate. If
     * requests was 2 at the copy and 39 after the sleep, the rate is 37, and the peak becomes 37
     * when that is higher; both counters are then reset to zero.
     */
    public void run()
    {
        // The main thread for accounting statistics and so on.

        while(!mainThread.isInterrupted())
        {
            final long currentRequests = _currentRequests;
            final long currentResponses = _currentResponses;

            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException ex)
            {
                mainThread.interrupt();
                return;
            }

            // Do the accounting of the requests/responses per second.

            _currentRequestsPerSecond = _currentRequests - currentRequests;
            _currentResponsesPerSecond = _currentResponses - currentResponses;

            if(_currentRequestsPerSecond > _currentRequestsPerSecondPeek)
                _currentRequestsPerSecondPeek = _currentRequestsPerSecond;
            if(_currentResponsesPerSecond > _currentResponsesPerSecondPeek)
                _currentResponsesPerSecondPeek = _currentResponsesPerSecond;

            _currentRequests = 0;
            _currentResponses = 0;
        }
    }

    /**
     * Test entry point: with -start it builds a DataSource and a file-based user manager, starts a
     * server, and returns if no -sql was given. It then logs in through a dialog and sends each
     * -sql statement unordered, 100 times in each of 100 rounds.
     */
    public static void main(String[] args)
    {
        try
        {
            String driver = null;
            String action = null;
            String servername = "localhost";
            int rmiport = 4445;
            int serverport = 5445;
            String service = "DatabaseServer";
            String[] sql = null;
            String dbtype = "db2";
            String dbserver = "";
            String dbport = "";
            String dbname = "";
            String dbdescription = "-";
            String dblogin = "";
            String dbpassword = "";

            int threadPoolNormConcurrentThreads =
                DatabaseServer.DEFAULT_THREADPOOL_INIT_CONCURRENT_THREADS;
            int threadPoolMaxConcurrentThreads =
                DatabaseServer.DEFAULT_THREADPOOL_MAX_CONCURRENT_THREADS;
            int threadPoolKeepAliveTime = 10000;
            int rejectHandlerSleepTime =
                (int)DatabaseServer.DEFAULT_REJECT_HANDLER_SLEEP_TIME;

            // Decode the command line arguments

            for(int i = 0; i < args.length; i++)
            {
                // The checks are independent ifs, and each option that takes a value moves i past
                // it with args[++i].
                if(args[i].equalsIgnoreCase("-start"))
                    action = args[i];

                if(args[i].equalsIgnoreCase("-driver"))
                    driver = args[++i];

                if(args[i].equalsIgnoreCase("-servername"))
                    servername = args[++i];

                if(args[i].equalsIgnoreCase("-rmiport"))
                    rmiport = Integer.parseInt(args[++i]);

                if(args[i].equalsIgnoreCase("-serverport"))
                    serverport = Integer.parseInt(args[++i]);

                if(args[i].equalsIgnoreCase("-dbtype"))
                    dbtype = args[++i];

                if(args[i].equalsIgnoreCase("-dbserver"))
                    dbserver = args[++i];

                if(args[i].equalsIgnoreCase("-dbport"))
                    dbport = args[++i];

                if(args[i].equalsIgnoreCase("-dbname"))
                    dbname = args[++i];

                if(args[i].equalsIgnoreCase("-dbdescription"))
                    dbdescription = args[++i];

                if(args[i].equalsIgnoreCase("-dblogin"))
                    dblogin = args[++i];

                if(args[i].equalsIgnoreCase("-dbpassword"))
                    dbpassword = args[++i];

                // The -sql argument is split at semicolons into the statements that are sent.
                if(args[i].equalsIgnoreCase("-sql"))
                    sql = Func.split(args[++i], ";", false, true);

                if(args[i].equalsIgnoreCase("-threadPoolNormConcurrentThreads"))
                    threadPoolNormConcurrentThreads =
                        Integer.parseInt(args[++i]);

                if(args[i].equalsIgnoreCase("-threadPoolMaxConcurrentThreads"))
                    threadPoolMaxConcurrentThreads = Integer.parseInt(args[++i]);

                if(args[i].equalsIgnoreCase("-threadPoolKeepAliveTime"))
                    threadPoolKeepAliveTime = Integer.parseInt(args[++i]);

                if(args[i].equalsIgnoreCase("-rejectHandlerSleepTime"))
                    rejectHandlerSleepTime = Integer.parseInt(args[++i]);
            }

            if(action != null && action.equalsIgnoreCase("-start"))
            {
                // create the data source

                final DataSource source =
                    DatabaseManager.getDatasource(dbtype, dbserver,
                                                  Integer.parseInt(dbport),
                                                  dbname, dbdescription,
                                                  dblogin, dbpassword);

                // set up user management

                final IUserManager userManager =
                    new FilesystemUserManager(".", "accounts.xml");
                // The user manager is started before the server that checks sessions against it.
                userManager.start();

                new DatabaseServer(rmiport, servername, serverport, service,
                                   dbtype, dbserver, dbport, dbname, source,
                                   threadPoolNormConcurrentThreads,
                                   threadPoolMaxConcurrentThreads,
                                   threadPoolKeepAliveTime,
                                   rejectHandlerSleepTime, userManager);

                // Without statements to send, the started server keeps running on its non-daemon
                // thread after main returns.
                if(sql == null)
                {
                    return;
                }

                // A client in the same JVM as a started server defaults to the embedded driver;
                // without -start the default is net.
                if(driver == null)
                {
                    driver = "embedded";
                }
            }
            else if(driver == null)
            {
                driver = "net";
            }

            System.out.println("Getting Remote Interface");

            // Built in the same slash-separated form as the server's registered name, so the
            // client finds that service.
            service =
                service + "/" + dbtype + "/" + dbserver + "/" + dbport + "/" +
                dbname;

            LookAndFeel.configureUI();

            System.out.println("Connecting");
            // The login dialog supplies the client number, login and password; the client value
            // must parse as an int.
            final LoginDialog ld =
                new LoginDialogSingleSignOn(null, "Login", new Object[]{service});
            ld.open();

            DatabaseClient client = null;

            // The net driver connects through RMI to servername and rmiport; any other value uses
            // the constructor without a host.
            if(driver.equalsIgnoreCase("net"))
                client =
                    new DatabaseClient(servername, rmiport, service, Integer.parseInt(ld.getClient()),
                        ld.getLogin(), ld.getPassword(),
                        "DatabaseClient Test");
            else
                client =
                    new DatabaseClient(Integer.parseInt(ld.getClient()), ld.getLogin(),
                        ld.getPassword(), "DatabaseClient Test");

            client.start();

            // create the event listener

            class myListener implements de.fenletec.ito.common.database.IDatabaseEventListener
            {
                public void processSQLEntry(String userProgram, String IP,
                                            SQLEntry entry)
                {
                    final SQLEntry fentry = entry;
                    // The listener only prints on the Swing event thread for each result it
                    // receives.
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                System.out.println("Got result");
                            }
                        });
                }
            }

            client.addDatabaseEventListener(new myListener());

            System.out.println("Executing asynchron");

            // 100 rounds, each sending every statement 100 times with 10 ms between sends and 5
            // seconds between rounds.
            for(int j = 0; j < 100; j++)
            {
                for(int i = 0; i < 100; i++)
                {
                    for(String s: sql)
                        client.executeAsyncron(new SQLEntry(Integer.valueOf(0), s, null),
                            false);

                    Thread.sleep(10);
                }

                Thread.sleep(5000);
            }

            System.out.println("Waiting for result");
        }
        catch(Exception ex)
        {
            // Any failure prints its stack trace and ends the JVM with status 1.
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns the same full service path as a String, though the return type is Object.
     */
    public Object getFullservice()
    {
        return fullservice;
    }
}
