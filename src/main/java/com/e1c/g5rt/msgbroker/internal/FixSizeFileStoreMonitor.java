/*
 * Checks the broker's disk space against an absolute byte threshold. Stores and callbacks are kept
 * in copy-on-write sets filled by addStore and addCallback, which replace the parent's
 * registration. Each tick takes the store with the least usable space and reports it to every
 * callback: over when it is below minFreeSpace, under otherwise. A store whose space can't be read
 * is reported to the critical IO listener and skipped.
 */
package com.e1c.g5rt.msgbroker.internal;

import java.io.IOException;
import java.nio.file.FileStore;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.artemis.core.io.IOCriticalErrorListener;
import org.apache.activemq.artemis.core.server.files.FileStoreMonitor;

/**
 * File store monitor that compares usable space with a fixed minimum instead of a usage ratio
 */
public final class FixSizeFileStoreMonitor extends FileStoreMonitor
{
	private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
	private final Set<FileStore> stores = new CopyOnWriteArraySet<>();
	private final long minFreeSpace;
	private final IOCriticalErrorListener criticalIOListener;

	public FixSizeFileStoreMonitor(ScheduledExecutorService scheduledExecutorService, Executor executor,
		long checkPeriod, long minFreeSpace, IOCriticalErrorListener criticalIOListener)
	{
		// The check period is always taken in milliseconds.
		super(scheduledExecutorService, executor, checkPeriod, TimeUnit.MILLISECONDS, 1, criticalIOListener);
		this.minFreeSpace = minFreeSpace;
		this.criticalIOListener = criticalIOListener;
	}

	@Override
	public FileStoreMonitor addCallback(Callback callback)
	{
		callbacks.add(callback);
		return this;
	}

	@Override
	public FileStoreMonitor addStore(FileStore store)
	{
		stores.add(store);
		return this;
	}

	/**
	 * Tells every callback the space of the fullest store, then over when it is below the minimum
	 */
	@Override
	public synchronized void tick()
	{
		// Starting at Long.MAX_VALUE lets the first readable store win. With no stores, or none
		// readable, callbacks get Long.MAX_VALUE and a total of 0, which always counts as under.
		long usableSpace = Long.MAX_VALUE;
		long totalSpace = 0;
		for (FileStore store : stores)
		{
			try
			{
				long storeUsableSpace = store.getUsableSpace();
				if (storeUsableSpace < usableSpace)
				{
					usableSpace = storeUsableSpace;
					// The total comes from the same store as the usable figure, so the pair
					// describes one store. Example: with 5 GB and 2 GB usable, the callbacks get 2
					// GB and the second store's total.
					totalSpace = store.getTotalSpace();
				}
			}
			catch (IOException e)
			{
				criticalIOListener.onIOException(e, "IO Error while calculating disk usage", null);
			}
		}

		for (Callback callback : callbacks)
		{
			callback.tick(usableSpace, totalSpace);
			if (usableSpace < minFreeSpace)
			{
				callback.over(usableSpace, totalSpace);
			}
			else
			{
				callback.under(usableSpace, totalSpace);
			}
		}
	}
}
