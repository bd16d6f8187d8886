/*
 * Checked exception declared by the getEntry and getAllEntries calls of IDatabaseServer.
 */
package de.fenletec.ito.common.rmi;

public class QueueLockedException extends Exception {

	public QueueLockedException() {

	}

	public QueueLockedException(String message) {
		super(message);
	}

	public QueueLockedException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueueLockedException(Throwable cause) {
		super(cause);
	}

}
