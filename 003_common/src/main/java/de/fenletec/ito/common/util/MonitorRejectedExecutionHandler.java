/*
 * Callback that receives a task refused by a MonitorThreadPoolExecutor, together with that
 * executor.
 */
package de.fenletec.ito.common.util;

public interface MonitorRejectedExecutionHandler
{
	public void rejectedExecution(Runnable runnable, MonitorThreadPoolExecutor executor);
}
