/*
 * Runs an Apache Artemis broker inside the JVM, with persistent storage under a data directory,
 * security enabled, an in-VM acceptor and an optional TCP acceptor. Construction only builds the
 * broker configuration. A security manager must be set once, and then start() creates the broker
 * and its executors, waits for activation, installs a free-disk-space monitor, makes sure the dead
 * letter queue exists and can start a state monitor. stop() raises a shared shutdown flag first,
 * so the activation callbacks can tell their own shutdown from an unexpected broker failure, which
 * is passed to the failure callback. Once stop() has begun, start() and stop() return at once.
 */
package com.e1c.g5rt.msgbroker;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.msgbroker.internal.ArtemisWrapper;
import com.e1c.g5rt.msgbroker.internal.ChannelController;
import com.e1c.g5rt.msgbroker.internal.FixSizeFileStoreMonitor;
import com.e1c.g5rt.msgbroker.internal.LoggingController;
import com.e1c.g5rt.msgbroker.internal.SecurityManagerImpl;
import com.e1c.g5rt.msgbroker.internal.StateMonitor;
import com.e1c.g5rt.msgbroker.internal.backup.QueueExporter;
import com.e1c.g5rt.msgbroker.internal.backup.QueueImporter;
import com.e1c.g5rt.utils.common.G5Strings;

import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;

import org.apache.activemq.artemis.api.config.ActiveMQDefaultConfiguration;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.api.core.TransportConfiguration;
import org.apache.activemq.artemis.core.client.impl.ClientSessionFactoryImpl;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.messagecounter.impl.MessageCounterManagerImpl;
import org.apache.activemq.artemis.core.postoffice.DuplicateIDCache;
import org.apache.activemq.artemis.core.postoffice.PostOffice;
import org.apache.activemq.artemis.core.remoting.impl.invm.InVMConnector;
import org.apache.activemq.artemis.core.remoting.impl.netty.NettyAcceptorFactory;
import org.apache.activemq.artemis.core.server.ActivateCallback;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.Queue;
import org.apache.activemq.artemis.core.server.files.FileStoreMonitor;
import org.apache.activemq.artemis.core.settings.impl.AddressFullMessagePolicy;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.apache.activemq.artemis.utils.ActiveMQThreadFactory;
import org.apache.activemq.artemis.utils.ActiveMQThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded Artemis broker
 */
public final class ArtemisEmbeddedServer
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ArtemisEmbeddedServer.class);
	/**
	 * Passed as the factory class name in the TransportConfiguration of the TCP acceptor built in
	 * buildConfig.
	 */
	private static final String NETTY_ACCEPTOR_FACTORY = NettyAcceptorFactory.class.getCanonicalName();
	/**
	 * Minimum free disk space in bytes (1,000,000,000) used by the constructors that take no
	 * explicit value.
	 */
	static final long MIN_FREE_SPACE_DEFAULT = 1000000000L;
	/**
	 * Static, so shared by every instance in the JVM: it goes up in activationComplete and down in
	 * Deactivator.deActivate, and resetting the in-VM connector thread pool waits until it falls
	 * to zero.
	 */
	static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);

	/**
	 * Artemis internally shutdown self by error
	 */
	private class Deactivator implements ActivateCallback
	{
		/**
		 * The counter is decremented before the shutdown check, so expected and unexpected
		 * deactivations are both counted. Only a deactivation while shutdownInProgress is false is
		 * logged and reported to failureCallback.
		 */
		@Override
		public void deActivate()
		{
			if (INSTANCE_COUNTER.decrementAndGet() == 0)
			{
				InVMConnector.resetThreadPool();
			}

			if (shutdownInProgress.get())
			{
				return; // expected during own stop
			}

			LOGGER.error("Unexpected Artemis error");
			failureCallback.onArtemisFailed("Unexpected Artemis error");
		}

		/**
		 * stop and shutdown both release deactivationLatch, but only during our own stop(), which
		 * waits on it. The latch is one-shot, so a second countDown changes nothing.
		 */
		@Override
		public void stop(ActiveMQServer server)
		{
			if (shutdownInProgress.get())
			{
				deactivationLatch.countDown();
			}
		}

		@Override
		public void shutdown(ActiveMQServer server)
		{
			if (shutdownInProgress.get())
			{
				deactivationLatch.countDown();
			}
		}
	}

	/**
	 * Set only in start() and only when a logger name is configured, so it stays null otherwise.
	 */
	private LoggingController loggingControl;

	/**
	 * Reacts to free disk space changes of the file store
	 */
	private class FreeSpaceCallback implements FileStoreMonitor.Callback
	{
		/**
		 * Periodic samples need no action here; only crossing the threshold matters.
		 */
		@Override
		public void tick(long usableSpace, long totalSpace)
		{

		}

		/**
		 * Marks the store as full and reports a critical IO error to the broker's shutdown
		 * handler. setupStoreMonitor reads the flag after its forced first check.
		 */
		@Override
		public void over(long usableSpace, long totalSpace)
		{
			isStorageFull.set(true);
			String msg = "File store is full";
			artemis.getShutdownOnCriticalIO()
				.onIOException(new RuntimeException(msg), msg, null);
		}

		/**
		 * spaceReserve is halved until minFreeSpace plus the reserve fits in usableSpace or the
		 * reserve reaches 2 or less. For example, with minFreeSpace = spaceReserve = 1e9 and
		 * usableSpace = 1.5e9, the warning is logged and the reserve becomes 5e8, because 1.5e9 >
		 * 1.5e9 is false. The reserve never grows again, so later warnings come only when space
		 * drops below the smaller margin.
		 */
		@Override
		public void under(long usableSpace, long totalSpace)
		{
			if (minFreeSpace + spaceReserve > usableSpace)
			{
				if (LOGGER.isWarnEnabled())
				{
					LOGGER.warn("You are running out of disk space. Required free space is {} bytes",
						minFreeSpace);
				}
				while (minFreeSpace + spaceReserve > usableSpace && spaceReserve > 2)
				{
					spaceReserve /= 2;
				}
			}
		}
	}

	/**
	 * Serializes start() and stop(). start() is also synchronized on this, which it shares with
	 * exportData and importData.
	 */
	private final Object startMonitor = new Object();
	private final String instanceName;
	private final ConfigurationImpl config;
	private final ArtemisEmbeddedServerConfig artemisConfig;
	/**
	 * Counted down by the first activation only. After that, await in a later start() returns at
	 * once.
	 */
	private final CountDownLatch activationLatch = new CountDownLatch(1);
	private final CountDownLatch deactivationLatch = new CountDownLatch(1);
	/**
	 * Set by stop() and never cleared in this class.
	 */
	private final AtomicBoolean shutdownInProgress = new AtomicBoolean(false);
	/**
	 * Set by FreeSpaceCallback.over and never cleared.
	 */
	private final AtomicBoolean isStorageFull = new AtomicBoolean(false);
	private final MBeanServer mBeanServer;
	private final long minFreeSpace;
	private final IArtemisFailureCallback failureCallback;

	/**
	 * Starts equal to minFreeSpace and is only ever halved, by FreeSpaceCallback.under.
	 */
	private long spaceReserve;
	/**
	 * Null until the first start(). Methods that use it without a check, such as locateQueue, need
	 * start() to have run.
	 */
	private ArtemisWrapper artemis;
	private IChannelController channelController;
	private ActiveMQThreadPoolExecutor executorService;
	private ThreadPoolExecutor ioExecutorService;
	private ScheduledExecutorService scheduledExecutorService;
	private ISecurityManager securityManager;
	private StateMonitor stateMonitor;

	public ArtemisEmbeddedServer(
		ArtemisEmbeddedServerConfig artemisConfig,
		IArtemisFailureCallback failureCallback)
	{
		this(artemisConfig, failureCallback, null, MIN_FREE_SPACE_DEFAULT);
	}

	public ArtemisEmbeddedServer(
		ArtemisEmbeddedServerConfig artemisConfig,
		IArtemisFailureCallback failureCallback,
		@Nullable MBeanServer mBeanServer)
	{
		this(artemisConfig, failureCallback, mBeanServer, MIN_FREE_SPACE_DEFAULT);
	}

	/**
	 * Every field except failureCallback is assigned before the null check. The broker
	 * configuration is built here once and reused by every start().
	 */
	public ArtemisEmbeddedServer(
		ArtemisEmbeddedServerConfig artemisConfig,
		IArtemisFailureCallback failureCallback,
		@Nullable MBeanServer mBeanServer,
		long minFreeSpace)
	{
		instanceName = artemisConfig.getInstanceName();
		this.artemisConfig = artemisConfig;
		this.mBeanServer = mBeanServer;
		this.minFreeSpace = minFreeSpace;
		this.spaceReserve = minFreeSpace;

		if (failureCallback == null)
		{
			throw new IllegalArgumentException("failureCallback must not be null");
		}
		this.failureCallback = failureCallback;

		this.config = buildConfig(artemisConfig);
	}

	/**
	 * Static, so the same configuration can be built without creating a server.
	 */
	public static ConfigurationImpl buildConfig(ArtemisEmbeddedServerConfig artemisConfig)
	{
		final String host = artemisConfig.getHost();
		final Path root = artemisConfig.getDataDirectory();

		// The "#" wildcard applies these settings to every address: they are auto-created and
		// auto-deleted, and they page to disk once maxSizeBytes is reached. The broker's own max
		// disk usage is set to -1, and free space is instead watched by the monitor installed in
		// setupStoreMonitor.
		ConfigurationImpl result = new ConfigurationImpl()
			.setPersistenceEnabled(true)
			.setPagingDirectory(getDirPath(root, "paging"))
			.setJournalDirectory(getDirPath(root, "journal"))
			.setBindingsDirectory(getDirPath(root, "bindings"))
			.setLargeMessagesDirectory(getDirPath(root, "large"))
			.setMessageCounterEnabled(true)
			.setGracefulShutdownEnabled(false)
			.setGracefulShutdownTimeout(10)
			.setMaxDiskUsage(-1)
			.addAddressesSetting(
				"#",
				new AddressSettings()
					.setAutoCreateAddresses(true)
					.setMaxSizeBytes(artemisConfig.getMaxSizeBytes())
					.setAddressFullMessagePolicy(AddressFullMessagePolicy.PAGE)
					.setAutoDeleteAddresses(true)
					.setDefaultPurgeOnNoConsumers(Boolean.FALSE)
					.setExpiryAddress(new SimpleString(artemisConfig.getExpiryAddress()))
					.setDeadLetterAddress(new SimpleString(artemisConfig.getDeadLetterAddress()))
					.setMaxDeliveryAttempts(artemisConfig.getMaxDeliveryAttempts())
					.setRedeliveryMultiplier(artemisConfig.getRedeliveryDelayMultiplier())
					.setRedeliveryDelay(artemisConfig.getRedeliveryDelay())
					.setMaxRedeliveryDelay(artemisConfig.getMaxRedeliveryDelay())
			);

		// Periods up to the Artemis minimum sample period keep the default message counter sample
		// period.
		if (artemisConfig.getStateCheckPeriod() > MessageCounterManagerImpl.MIN_SAMPLE_PERIOD)
		{
			result.setMessageCounterSamplePeriod(artemisConfig.getStateCheckPeriod());
		}

		if (artemisConfig.getJournalFileSize() != null)
		{
			result.setJournalFileSize(artemisConfig.getJournalFileSize());
		}

		if (artemisConfig.getJournalFilesPoolSize() != null)
		{
			result.setJournalPoolFiles(artemisConfig.getJournalFilesPoolSize());
		}

		try
		{
			// Either a non-positive port or a blank host turns TCP off with a warning, while the
			// in-VM acceptor is still added. For example, TCP enabled with port 0 gives an in-VM
			// acceptor only.
			boolean openTcp = artemisConfig.isEnabledTCP();

			if (artemisConfig.isEnabledTCP() && artemisConfig.getPort() <= 0)
			{
				LOGGER.warn("TCP enabled but port undefined for embedded broker");
				openTcp = false;
			}

			if (artemisConfig.isEnabledTCP() && G5Strings.isNullOrBlank(artemisConfig.getHost()))
			{
				LOGGER.warn("TCP enabled but host undefined for embedded broker");
				openTcp = false;
			}

			if (openTcp)
			{
				// The port is passed as a string. One acceptor serves the CORE, AMQP, MQTT and
				// STOMP protocols.
				HashMap<String, Object> params = new HashMap<>();
				params.put("host", host);
				params.put("port", String.valueOf(artemisConfig.getPort()));
				params.put("protocols", "CORE,AMQP,MQTT,STOMP");

				result.addAcceptorConfiguration(new TransportConfiguration(NETTY_ACCEPTOR_FACTORY, params));
			}

			// Always added. Any exception from building acceptors is rethrown as an unchecked
			// RuntimeException with the cause attached.
			result.addAcceptorConfiguration("vm", artemisConfig.getInMemoryUrl());
		}
		catch (Exception ex)
		{
			throw new RuntimeException("Acceptor configuration was applying when exception thrown", ex);
		}

		// With security on, sessions are checked through the SecurityManagerImpl that start()
		// builds around the configured security manager.
		result.setSecurityEnabled(true);
		result.setPersistenceEnabled(true);
		return result;
	}

	/**
	 * A relative root resolves against the working directory; for example, "data" with "journal"
	 * gives "<cwd>/data/journal".
	 */
	private static String getDirPath(Path root, String directoryName)
	{
		return root.resolve(directoryName).toAbsolutePath().toString();
	}

	long getMinFreeSpace()
	{
		return minFreeSpace;
	}

	boolean isStarted()
	{
		// False before the first start() as well as after the broker stops.
		return artemis != null && artemis.isStarted();
	}

	/**
	 * Returns true only when the ID was already cached. A missing post office, no cache for the
	 * address, or a fresh insert all give false.
	 */
	public boolean saveMessageIdToDuplicateIdCache(final String address, final byte[] messageId)
	{
		final PostOffice postOffice = artemis.getPostOffice();
		if (postOffice == null)
		{
			return false;
		}

		final DuplicateIDCache duplicateIDCache = postOffice.getDuplicateIDCache(SimpleString.toSimpleString(address));

		if (duplicateIDCache == null)
		{
			return false;
		}

		if (duplicateIDCache.contains(messageId))
		{
			return true; // already added
		}

		// An exception from addToCache is ignored, and the caller still gets false.
		try
		{
			duplicateIDCache.addToCache(messageId);
		}
		catch (Exception ignore)
		{
		}

		return false;
	}

	public Queue locateQueue(String queueName)
	{
		// Returns null when no queue has that name, as ensureDeadletterAddress relies on.
		return artemis.locateQueue(new SimpleString(queueName));
	}

	public long getTotalMessageCount()
	{
		return artemis.getTotalMessageCount();
	}

	/**
	 * Returns channel controller
	 * @return channel controller
	 */
	public IChannelController getChannelController()
	{
		// Null until start() has created the broker.
		return channelController;
	}

	public IStateMonitor getStateMonitor()
	{
		// Null before start(), when the state check period is 0 or less, and after stop().
		return stateMonitor;
	}

	@Nullable
	public LoggingController getLoggingControl()
	{
		return loggingControl;
	}

	/**
	 * Sets special security manager
	 * @param securityManager
	 */
	public void setSecurityManager(ISecurityManager securityManager)
	{
		// Allowed only once, and start() refuses to run until it is set. Passing null leaves it
		// unset, so a later call is still accepted.
		if (this.securityManager != null)
		{
			throw new IllegalStateException("Security manager should be initialized once");
		}
		this.securityManager = securityManager;
	}

	/**
	 * Starts server and wait for successful start
	 * @throws Exception
	 */
	public synchronized void start() throws Exception
	{
		synchronized (startMonitor)
		{
			// After stop() has begun, start() does nothing and throws nothing.
			if (shutdownInProgress.get())
			{
				return;
			}

			if (securityManager == null)
			{
				throw new IllegalStateException("Security manager should be initialized first");
			}

			// A running broker makes start() a no-op. Otherwise a fresh wrapper is built from the
			// same configuration.
			if (artemis != null && artemis.isStarted())
			{
				return;
			}

			artemis = new ArtemisWrapper(config, mBeanServer, new SecurityManagerImpl(securityManager));

			// The logging plugin goes into the shared configuration before the broker starts.
			if (artemisConfig.getLoggerName() != null)
			{
				loggingControl = new LoggingController(artemisConfig.getLoggerName());
				config.registerBrokerPlugin(loggingControl);
			}

			// Deactivator reports unexpected deactivations, and the anonymous callback releases
			// activationLatch and counts this instance as active.
			artemis.registerActivateCallback(new Deactivator());
			this.channelController = new ChannelController(artemis);
			artemis.registerActivateCallback(new ActivateCallback()
			{
				@Override
				public void activationComplete()
				{
					activationLatch.countDown();
					INSTANCE_COUNTER.incrementAndGet();
				}
			});
			// Fresh pools are created on each real start, because the previous ones were shut down
			// by stop() or by a failed start.
			executorService = createExecutorService();
			ioExecutorService = createIOExecutorService();
			scheduledExecutorService = createScheduledExecutorService();

			// The broker runs on these executors owned by this class, and stop() or a failed start
			// shuts them down.
			artemis.getServiceRegistry().setExecutorService(executorService);
			artemis.getServiceRegistry().setIOExecutorService(ioExecutorService);
			artemis.getServiceRegistry().setScheduledExecutorService(scheduledExecutorService);

			try
			{
				artemis.start();

				// The await result is ignored. A timeout is detected only by the isStarted() check
				// that follows.
				activationLatch.await(60, TimeUnit.SECONDS);

				if (!artemis.isStarted())
				{
					LOGGER.error("Artemis has not started");
					throw new RuntimeException("Artemis has not started");
				}
				// Throws, after stopping the broker, when the disk is already below the free-space
				// threshold.
				setupStoreMonitor();

				LOGGER.debug("Artemis has started");

				ensureDeadletterAddress();

				// The period is in milliseconds. The monitor uses the broker's own scheduled pool
				// and executor.
				if (artemisConfig.getStateCheckPeriod() > 0)
				{
					this.stateMonitor = new StateMonitor(
						artemis,
						artemis.getScheduledPool(),
						artemis.getExecutorFactory().getExecutor(),
						artemisConfig.getStateCheckPeriod(), TimeUnit.MILLISECONDS);

					stateMonitor.start();
				}
			}
			catch (Exception e)
			{
				// A failed start stops the broker and its thread pools. The fields stay set, so stop()
				// still works and a later start creates new pools.
				artemis.stop();
				scheduledExecutorService.shutdownNow();
				executorService.shutdownNow();
				ioExecutorService.shutdownNow();
				throw e;
			}
		}
	}

	/**
	 * Shutdown server and wait for termination
	 * @throws InterruptedException if interrupted
	 */
	public void stop() throws InterruptedException
	{
		synchronized (startMonitor)
		{
			// Runs at most once per instance, since the flag is never reset.
			if (shutdownInProgress.get())
			{
				return;
			}
			shutdownInProgress.set(true);
			if (stateMonitor != null)
			{
				stateMonitor.stop();
				stateMonitor = null;
			}

			// Read before stopping, so that the wait on deactivationLatch happens only if the
			// broker was running.
			boolean started = artemis.isStarted();

			RuntimeException error = null;
			InterruptedException interruptError = null;

			if (started)
			{
				// Errors are held rather than thrown so the executors are always shut down first.
				// An interrupt is rethrown before any other error.
				try
				{
					artemis.stop(true);
				}
				catch (InterruptedException e)
				{
					interruptError = e;
				}
				catch (Exception e)
				{
					error = new RuntimeException(e);
				}
			}
			shutdownExecutors();

			if (interruptError != null)
			{
				throw interruptError;
			}

			if (error != null)
			{
				throw error;
			}

			if (started)
			{
				// Reached only if the broker stop raised no error. The await result is ignored, so
				// a timeout after 60 seconds just returns.
				deactivationLatch.await(60, TimeUnit.SECONDS);
			}
		}
	}

	private void shutdownExecutors()
	{
		long timeout = 5;
		TimeUnit timeoutUnit = TimeUnit.SECONDS;
		String format = "{} tasks was not completed in {} {}";

		// All three pools are told to stop before any wait, so they wind down in parallel. The
		// waits then take at most 5 seconds each, 15 in total.
		scheduledExecutorService.shutdownNow();
		executorService.shutdownNow();
		ioExecutorService.shutdownNow();

		try
		{
			if (!scheduledExecutorService.awaitTermination(timeout, timeoutUnit))
			{
				LOGGER.debug(format, "scheduledExecutorService", timeout, timeoutUnit);
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag and moves on, so the remaining pools are still awaited
			// and cleared.
			Thread.currentThread().interrupt();
		}
		scheduledExecutorService = null;

		try
		{
			if (!executorService.awaitTermination(timeout, timeoutUnit))
			{
				LOGGER.debug(format, "executorService", timeout, timeoutUnit);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		executorService = null;

		try
		{
			if (!ioExecutorService.awaitTermination(timeout, timeoutUnit))
			{
				LOGGER.debug(format, "ioExecutorService", timeout, timeoutUnit);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		ioExecutorService = null;
	}

	/**
	 * Ensure that dead letter address queue exists
	 */
	private void ensureDeadletterAddress()
	{
		// The queue is named after the dead letter address itself and is durable anycast, not
		// temporary and not auto-deleted. A creation failure becomes a RuntimeException, which
		// makes start() stop the broker.
		final SimpleString queueName = new SimpleString(artemisConfig.getDeadLetterAddress());
		Queue queue = artemis.locateQueue(queueName);
		if (queue == null)
		{
			try
			{
				artemis.createQueue(new QueueConfiguration(queueName)
					.setRoutingType(RoutingType.ANYCAST)
					.setName(queueName)
					.setDurable(Boolean.TRUE)
					.setFilterString((SimpleString) null)
					.setTemporary(Boolean.FALSE)
					.setAutoDelete(Boolean.FALSE)
					.setUser((SimpleString) null));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Setup store monitor for artemis broker
	 * @throws Exception if fail
	 */
	private void setupStoreMonitor() throws Exception
	{
		// Any monitor the broker already started is stopped before its replacement is injected.
		// The replacement uses the broker's scheduled pool, the configured disk scan period and
		// minFreeSpace as its limit.
		FileStoreMonitor oldMonitor = artemis.getMonitor();
		if (oldMonitor != null && oldMonitor.isStarted())
		{
			oldMonitor.stop();
		}

		final FixSizeFileStoreMonitor monitor = new FixSizeFileStoreMonitor(
			artemis.getScheduledPool(),
			artemis.getExecutorFactory().getExecutor(),
			config.getDiskScanPeriod(),
				minFreeSpace,
				artemis.getShutdownOnCriticalIO());

		monitor.addCallback(new FreeSpaceCallback());

		artemis.injectMonitor(monitor);

		// Forces a check now instead of waiting for the first scan period. The isStorageFull test
		// below reads what over() may have set.
		monitor.tick(); // for first time force check

		if (isStorageFull.get())
		{
			// The broker is stopped here, and start()'s catch block stops it again and shuts down
			// the pools.
			artemis.stop();

			LOGGER.error("There is NO disk space to run broker");
			throw new RuntimeException("There is NO disk space to run broker");
		}
	}

	/**
	 * Creates scheduled executor service
	 * @return executors
	 */
	private ScheduledExecutorService createScheduledExecutorService()
	{
		// The thread factory is created inside a privileged action. Its non-daemon threads carry
		// the instance name and use the Artemis client class loader.
		ThreadFactory tFactory = AccessController.doPrivileged(new PrivilegedAction<ThreadFactory>()
        {
			@Override
			public ThreadFactory run()
			{
				return new ActiveMQThreadFactory(
					"ActiveMQ-scheduled-threads-" + instanceName, false, ClientSessionFactoryImpl.class.getClassLoader());
			}
        });

		// Pool size comes from the broker configuration. Cancelled tasks are removed from the
		// queue at once instead of waiting for their delay.
		final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor =
				new ScheduledThreadPoolExecutor(config.getScheduledThreadPoolMaxSize(), tFactory);

		scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
    	return scheduledThreadPoolExecutor;
	}

	/**
	 * Creates IO executor service
	 * @return executors
	 */
	private ThreadPoolExecutor createIOExecutorService()
	{
		ThreadFactory tFactory = AccessController.doPrivileged(new PrivilegedAction<ThreadFactory>()
        {
			@Override
			public ThreadFactory run()
			{
				return new ActiveMQThreadFactory(
					"ActiveMQ-IO-server-" + instanceName, false, ClientSessionFactoryImpl.class.getClassLoader());
			}
        });

        // With no core threads, an unbounded maximum and a SynchronousQueue, each task goes to an
        // idle thread or to a new one, and idle threads exit after 60 seconds.
        return new ThreadPoolExecutor(
        	0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), tFactory);
	}

	/**
	 * Creates server executor service
	 * @return executors
	 */
	private ActiveMQThreadPoolExecutor createExecutorService()
	{
		ThreadFactory tFactory = AccessController.doPrivileged(new PrivilegedAction<ThreadFactory>()
        {
			@Override
			public ThreadFactory run()
			{
				return new ActiveMQThreadFactory(
					"ActiveMQ-server-" + instanceName, false, ClientSessionFactoryImpl.class.getClassLoader());
			}
        });

		// No core threads and at most the Artemis default pool size, and idle threads exit after
		// 60 seconds.
		return new ActiveMQThreadPoolExecutor(0, ActiveMQDefaultConfiguration.getDefaultThreadPoolMaxSize(), 60, TimeUnit.SECONDS, tFactory);
	}

	public synchronized void exportData(Writer out, ExportOptions options)
	{
		// Synchronized on this, so it never runs at the same time as start(). The exporter is
		// given the broker configuration.
		new QueueExporter().exportData(out, this.config, options);
	}

	public synchronized void importData(InputStream in, ImportOptions options)
	{
		// The importer is given the in-VM acceptor URL rather than the broker object.
		new QueueImporter().importData(in, artemisConfig.getInMemoryUrl(), options);
	}
}
