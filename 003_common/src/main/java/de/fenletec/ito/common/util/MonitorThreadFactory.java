/*
 * Creates pool threads, putting all threads of one factory into a single thread group, and lets
 * callers list the live threads and the tasks they were created with. Each factory takes the next
 * number from a counter shared by all factories, so the first factory names its threads
 * pool-1-thread-1, pool-1-thread-2 and so on.
 */
package de.fenletec.ito.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitorThreadFactory implements ThreadFactory
{
	static final AtomicInteger poolNumber = new AtomicInteger(1);
	final ThreadGroup group;
	final AtomicInteger threadNumber = new AtomicInteger(1);
	final String namePrefix;
	
	public MonitorThreadFactory()
	{
		 SecurityManager s = System.getSecurityManager();
		  namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
		  group = new ThreadGroup("MonitorThreadFactory-" + namePrefix + "-group");
    }
	
	public int getActiveThreadCount() { return group.activeCount(); }
	
	public EThread[] getThreads()
	{
		// Three times the active count leaves room for threads started meanwhile. Unused slots
		// stay null. Plain threads that tasks started in the group are left out.
		Thread[] all = new Thread[getActiveThreadCount()*3];
		group.enumerate(all,true);
		EThread[] threads = new EThread[all.length];
		int n = 0;
		for(int i = 0; i < all.length; i++)
		{
			if(all[i] instanceof EThread)
				threads[n++] = (EThread) all[i];
		}
		return threads;
	}
	
	public Runnable[] getRunnables()
	{
		EThread[] threads = getThreads();
		Runnable[] runnables = new Runnable[threads.length];
		// Stops at the first empty slot or thread without a task, so every entry after that stays
		// null.
		for(int i = 0; i < threads.length && threads[i] != null && threads[i].runnable != null; i++)
		{
				runnables[i] = threads[i].runnable;
		}
		return runnables;
	}
	
	/**
	 * Each thread is set to non-daemon and normal priority, whatever the creating thread had. A
	 * stack size of 0 leaves the size to the JVM.
	 */
	public EThread newThread(Runnable r)
	{
		EThread t = new EThread(group,r,namePrefix + threadNumber.getAndIncrement(),0);
		if(t.isDaemon()) t.setDaemon(false);
		if(t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}
	
	/**
	 * Keeps the task it was built with, because Thread does not expose its target.
	 */
	class EThread extends Thread
	{
			Runnable runnable = null;
			
			public EThread(ThreadGroup group, Runnable r, String name, int stackSize)
			{
				super(group,r,name,stackSize);
				runnable = r;
			}
	}
}
