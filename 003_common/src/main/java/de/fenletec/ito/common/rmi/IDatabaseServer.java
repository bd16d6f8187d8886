/*
 * Remote interface for running SQLEntry objects on a database server, either synchronously with a
 * direct result or asynchronously with results collected later from numbered queues. Every method
 * takes an Integer session id as its first argument. It inherits the session and account calls of
 * ISecurityRemoteServer.
 */
package de.fenletec.ito.common.rmi;

import de.fenletec.ito.common.database.SQLEntry;

import java.rmi.RemoteException;
import java.util.Collection;

public interface IDatabaseServer extends ISecurityRemoteServer {
	/**
	 * Statistic ids 0 to 5 for getStatistic. They share values with the queue ids below, so an int
	 * alone does not show which kind it is.
	 */
	public static final int REQUESTS_PER_SECOND = 0;

	public static final int REQUESTS_PER_SECOND_PEEK = 1;

	public static final int RESPONSES_PER_SECOND = 2;

	public static final int RESPONSES_PER_SECOND_PEEK = 3;

	public static final int EXECUTOR_THREAD_COUNT = 4;

	public static final int EXECUTOR_THREAD_PEEK_COUNT = 5;

	/**
	 * Queue ids 0 to 3, passed as the int queue argument of the queue methods.
	 */
	public static final int QUEUE_INPUT_ORDERED = 0;

	public static final int QUEUE_INPUT_UNORDERED = 1;

	public static final int QUEUE_OUTPUT = 2;

	public static final int QUEUE_EXECUTION = 3;

	public SQLEntry executeSyncron(Integer sessionId, SQLEntry result) throws RemoteException;

	public SQLEntry executeSyncron(Integer sessionId, SQLEntry result, int[] indexes) throws RemoteException;

	/**
	 * Returns an Integer, the same type that getEntry, isExecuted and removeEntry take as an entry
	 * id.
	 */
	public Integer executeAsyncron(Integer sessionId, SQLEntry result, boolean ordered) throws RemoteException;

	/**
	 * Both getEntry overloads declare InterruptedException and QueueLockedException, so callers
	 * must handle an interrupted wait and a locked queue as well as RMI failure.
	 */
	public SQLEntry getEntry(Integer sessionId, Integer id, boolean del, int queue) throws RemoteException, InterruptedException, QueueLockedException;

	public SQLEntry getEntry(Integer sessionId, int queue) throws RemoteException, InterruptedException, QueueLockedException;

	public Collection<SQLEntry> getAllEntries(Integer sessionId) throws RemoteException, QueueLockedException;

	public boolean isExecuted(Integer sessionId, Integer id, boolean del) throws RemoteException;

	public boolean isQueueLocked(Integer sessionId, int queue) throws RemoteException;

	public void lockQueue(Integer sessionId, int queue) throws RemoteException;

	public void unlockQueue(Integer sessionId, int queue) throws RemoteException;

	public long getStatistic(Integer sessionId, int statisticId) throws RemoteException;

	public int getQueueLength(Integer sessionId, int queue) throws RemoteException;

	public SQLEntry[] getQueue(Integer sessionId, int queue) throws RemoteException;

	public boolean removeEntry(Integer sessionId, int queue, Integer id) throws RemoteException;
}
