/*
 * Tests the embedded broker wrapper end to end, from configuration building and argument checks
 * through start, client traffic over the in-VM and TCP acceptors, the security hooks, the
 * disk-space guard and the duplicate-ID cache. Most tests start a real broker in a JUnit temporary
 * folder through TestServers, talk to it with a core client session and call stop at the end.
 * Because TestServers uses one fixed in-VM URL, each test stops its broker before the next broker
 * starts. The disk-space test uses its own instance name and URL for this reason.
 */
package com.e1c.g5rt.msgbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.artemis.api.core.ActiveMQSecurityException;
import org.apache.activemq.artemis.api.core.Message;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.TransportConfiguration;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArtemisEmbeddedServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * buildConfig is checked without starting a broker. The nine-argument constructor gives only
	 * an in-VM acceptor. The fourteen-argument one with its TCP flag set adds a second acceptor.
	 */
	@Test
	public void buildConfigPutsFoldersUnderDataDirectoryAndAddsTcpOnlyWhenEnabled() throws Exception
	{
		Path dir = folder.getRoot().toPath();
		// The seventh argument is accepted as -1 here, while badConfigArgumentsAreRefused shows
		// that 0 in the same place is refused.
		ArtemisEmbeddedServerConfig plain = new ArtemisEmbeddedServerConfig("a", dir, "vm://7", 1000, 2, 10000, -1,
			"DLQ", "ExpiryQueue");
		plain.setJournalFileSize(1 << 20);
		ConfigurationImpl config = ArtemisEmbeddedServer.buildConfig(plain);
		assertEquals(dir.resolve("journal").toString(), config.getJournalDirectory());
		assertEquals(dir.resolve("bindings").toString(), config.getBindingsDirectory());
		assertEquals(dir.resolve("paging").toString(), config.getPagingDirectory());
		assertEquals(dir.resolve("large").toString(), config.getLargeMessagesDirectory());
		assertEquals(1 << 20, config.getJournalFileSize());
		// The catch-all address match "#" holds the settings applied to every address. Its size
		// limit is 300 MiB, which is 300 × 1024 × 1024 = 314,572,800 bytes.
		AddressSettings settings = config.getAddressesSettings().get("#");
		assertEquals("DLQ", settings.getDeadLetterAddress().toString());
		assertEquals(300L * 1024 * 1024, settings.getMaxSizeBytes());
		assertEquals(1, config.getAcceptorConfigurations().size());
		TransportConfiguration inVm = config.getAcceptorConfigurations().iterator().next();
		assertEquals("7", inVm.getParams().get("serverId").toString());

		ConfigurationImpl tcp = ArtemisEmbeddedServer.buildConfig(new ArtemisEmbeddedServerConfig("a", dir, "vm://7",
			"127.0.0.1", 5445, true, 1000, 2, 10000, 3, "DLQ", "ExpiryQueue", 0, null));
		assertEquals(2, tcp.getAcceptorConfigurations().size());
		// One acceptor must both listen on the configured port and list all four protocols in its
		// parameters.
		assertTrue(tcp.getAcceptorConfigurations().stream()
			.anyMatch(acceptor -> "5445".equals(acceptor.getParams().get("port"))
				&& "CORE,AMQP,MQTT,STOMP".equals(acceptor.getParams().get("protocols"))));
	}

	@Test
	public void badConfigArgumentsAreRefused()
	{
		Path dir = folder.getRoot().toPath();
		// A blank dead-letter address such as " " is refused just as an empty one would be, and
		// the exact message text is asserted.
		assertEquals("deadLetterAddress should be nonempty string", assertThrows(IllegalArgumentException.class,
			() -> new ArtemisEmbeddedServerConfig("a", dir, "vm://0", 1000, 2, 10000, 3, " ", "ExpiryQueue"))
			.getMessage());
		assertThrows(IllegalArgumentException.class,
			() -> new ArtemisEmbeddedServerConfig("", dir, "vm://0", 1000, 2, 10000, 3, "DLQ", "ExpiryQueue"));
		assertThrows(IllegalArgumentException.class,
			() -> new ArtemisEmbeddedServerConfig("a", dir, "vm://0", 1000, 2, 10000, 0, "DLQ", "ExpiryQueue"));
		// Port 0 is refused only together with the TCP flag set to true. TestServers.config passes
		// port 0 with the flag false, and that is accepted.
		assertEquals("port should be between 1 and 65535", assertThrows(IllegalArgumentException.class,
			() -> new ArtemisEmbeddedServerConfig("a", dir, "vm://0", "localhost", 0, true, 1000, 2, 10000, 3, "DLQ",
				"ExpiryQueue", 0, null)).getMessage());
	}

	@Test
	public void startedBrokerServesClientsAndKeepsDurableMessagesAfterStop() throws Exception
	{
		Path dir = folder.getRoot().toPath();
		ArtemisEmbeddedServer server = TestServers.start(dir);
		assertNotNull(server.locateQueue("DLQ"));
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null))
		{
			session.createQueue(new QueueConfiguration("orders").setRoutingType(RoutingType.ANYCAST));
			TestServers.send(session, "orders", Map.of(), "a", "b");
		}
		server.stop();
		// The pattern's "-test" part matches the instance name that TestServers.config uses. Each
		// broker thread with such a name must end within one second of stop, so that no thread
		// pool outlives the broker.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().matches(".*ActiveMQ-(server|IO-server|scheduled-threads)-test.*"))
			{
				thread.join(1000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}

		// The second broker starts on the same directory, so the durable messages must be read
		// back from the journal written by the first one.
		server = TestServers.start(dir);
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null))
		{
			// Asking for three messages when only two exist checks that nothing extra was stored.
			// receive gives up after its two-second wait and returns the two bodies.
			assertEquals(List.of("a", "b"), TestServers.receive(session, "orders", 3));
		}
		server.stop();
	}

	@Test
	public void tcpAcceptorServesCoreAndStompOnOnePort() throws Exception
	{
		int port;
		// Binding port 0 lets the operating system pick a free port. The socket is closed so that
		// the broker can bind that number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		ArtemisEmbeddedServer server = TestServers.start(new ArtemisEmbeddedServerConfig("test",
			folder.getRoot().toPath(), TestServers.IN_MEMORY_URL, "127.0.0.1", port, true, 1000, 2, 10000, 3, "DLQ",
			"ExpiryQueue", 0, null), new EverythingAllowedWithoutCheck(), message -> {});
		try (ClientSession session = TestServers.session("tcp://127.0.0.1:" + port, null))
		{
			session.createQueue(new QueueConfiguration("tcp").setRoutingType(RoutingType.ANYCAST));
			TestServers.send(session, "tcp", Map.of(), "over tcp");
			assertEquals(List.of("over tcp"), TestServers.receive(session, "tcp", 1));
		}
		try (Socket stomp = new Socket("127.0.0.1", port))
		{
			// This is a raw STOMP CONNECT frame ended by a NUL byte. Reading "CONNECTED" as the
			// first reply line proves that the same TCP port also speaks STOMP.
			stomp.getOutputStream().write("CONNECT\naccept-version:1.2\nhost:localhost\n\n\0"
				.getBytes(StandardCharsets.UTF_8));
			assertEquals("CONNECTED", new BufferedReader(new InputStreamReader(stomp.getInputStream(),
				StandardCharsets.UTF_8)).readLine());
		}
		server.stop();
	}

	@Test
	public void startWithoutSecurityManagerIsRefused()
	{
		// No setSecurityManager call precedes start, which is what makes start throw
		// IllegalStateException.
		ArtemisEmbeddedServer server = new ArtemisEmbeddedServer(TestServers.config(folder.getRoot().toPath(), 0,
			null), message -> {});
		assertThrows(IllegalStateException.class, server::start);
	}

	@Test
	public void securityManagerIsAskedForEveryAction() throws Exception
	{
		// A copy-on-write list is used because broker threads append calls while the test thread
		// reads them.
		List<String> calls = new CopyOnWriteArrayList<>();
		ISecurityManager recorder = new ISecurityManager()
		{
			@Override
			public boolean validateUser(String usr, String pwd, Object connectionId)
			{
				calls.add("user " + usr + " " + pwd + " " + connectionId);
				return true;
			}

			@Override
			public boolean validateUserAndRole(String usr, String pwd, BrokerAddressAction checkType, String address,
				Object connectionId)
			{
				calls.add(checkType + " " + usr + " " + address);
				return true;
			}

			@Override
			public boolean canCreate()
			{
				calls.add("create");
				return true;
			}

			@Override
			public boolean canDelete()
			{
				calls.add("delete");
				return true;
			}

			@Override
			public boolean canManage()
			{
				calls.add("manage");
				return true;
			}

			@Override
			public boolean canBrowse()
			{
				calls.add("browse");
				return true;
			}

			@Override
			public void connectionClosed(Object connectionId)
			{
				calls.add("closed " + connectionId);
			}
		};
		ArtemisEmbeddedServer server = TestServers.start(TestServers.config(folder.getRoot().toPath(), 0, null),
			recorder, message -> {});
		// TestServers.session passes the user as both name and password, so the first recorded
		// call reads "user bob bob " followed by the connection ID.
		ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, "bob");
		session.createQueue(new QueueConfiguration("secure").setRoutingType(RoutingType.ANYCAST));
		TestServers.send(session, "secure", Map.of(), "x");
		// The second argument true makes this a browse-only consumer, which triggers the "browse"
		// check.
		session.createConsumer("secure", true).close();
		TestServers.receive(session, "secure", 1);
		session.deleteQueue("secure");
		session.getSessionFactory().close();
		// The connection ID is cut out of the first recorded call, which this code takes to be the
		// validateUser entry.
		String connection = calls.get(0).substring("user bob bob ".length());
		assertTrue(calls.containsAll(List.of("create", "SEND bob secure", "browse", "CONSUME bob secure", "delete")));
		// The connection-closed callback arrives asynchronously after the factory closes. The loop
		// polls for it at most 50 × 100 ms, which is five seconds.
		for (int i = 0; i < 50 && !calls.contains("closed " + connection); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(calls.contains("closed " + connection));
		server.stop();

		// A fresh folder keeps the refusing broker from reusing the first broker's journal.
		ArtemisEmbeddedServer refusing = TestServers.start(TestServers.config(folder.newFolder().toPath(), 0, null),
			new EverythingProhibitedWithoutCheck(), message -> {});
		assertThrows(ActiveMQSecurityException.class, () -> TestServers.session(TestServers.IN_MEMORY_URL, null));
		refusing.stop();
	}

	@Test
	public void startIsRefusedWhenDiskHasLessThanMinimumFreeSpace() throws Exception
	{
		// Its own instance name and URL: the broker's self-stop may outlast this test.
		ArtemisEmbeddedServer server = new ArtemisEmbeddedServer(new ArtemisEmbeddedServerConfig("refused",
			folder.getRoot().toPath(), "vm://1", 1000, 2, 10000, 3, "DLQ", "ExpiryQueue"), message -> {}, null,
			Long.MAX_VALUE);
		// With a required free space of Long.MAX_VALUE no disk can qualify, so start fails with
		// the asserted message.
		server.setSecurityManager(new EverythingAllowedWithoutCheck());
		assertEquals("There is NO disk space to run broker",
			assertThrows(RuntimeException.class, server::start).getMessage());
	}

	@Test
	public void brokerStopsAndTellsCallbackWhenDiskFallsBelowMinimum() throws Exception
	{
		Path dir = folder.getRoot().toPath();
		ArtemisEmbeddedServerConfig config = TestServers.config(dir, 0, null);
		config.setJournalFileSize(1 << 20);
		LinkedBlockingQueue<Thread> stoppingThreads = new LinkedBlockingQueue<>();
		// The margin is 32 MiB (33,554,432 bytes). Setting the minimum to current usable space
		// minus the margin means that writing 2 × margin = 64 MiB leaves free space about 32 MiB
		// below the minimum.
		long margin = 32L << 20;
		ArtemisEmbeddedServer server = new ArtemisEmbeddedServer(config,
			message -> stoppingThreads.add(Thread.currentThread()), null,
			Files.getFileStore(dir).getUsableSpace() - margin);
		server.setSecurityManager(new EverythingAllowedWithoutCheck());
		server.start();
		try (RandomAccessFile filler = new RandomAccessFile(dir.resolve("filler").toFile(), "rw"))
		{
			filler.write(new byte[(int)(2 * margin)]);
		}
		// The callback records the thread it ran on. Polling for up to 20 seconds waits for the
		// broker's periodic disk check to notice the filler.
		Thread stoppingThread = stoppingThreads.poll(20, TimeUnit.SECONDS);
		assertNotNull(stoppingThread);
		assertFalse(server.isStarted());
		// The broker stops itself on that thread; stop() then ends the thread pools.
		stoppingThread.join(10000);
		server.stop();
	}

	@Test
	public void duplicateIdCacheDropsRepeatedMessages() throws Exception
	{
		ArtemisEmbeddedServer server = TestServers.start(folder.getRoot().toPath());
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null))
		{
			session.createQueue(new QueueConfiguration("dup").setRoutingType(RoutingType.ANYCAST));
			byte[] id = "id-1".getBytes(StandardCharsets.UTF_8);
			// saveMessageIdToDuplicateIdCache returns false when the ID is new and true when it
			// was already cached, so the second call must report it.
			assertFalse(server.saveMessageIdToDuplicateIdCache("dup", id));
			assertTrue(server.saveMessageIdToDuplicateIdCache("dup", id));
			// This message carries the cached ID and is dropped. The next one carries a different
			// ID, { 2 }, and is stored, so one message remains both in the queue and in total.
			TestServers.send(session, "dup", Map.of(Message.HDR_DUPLICATE_DETECTION_ID.toString(), id), "dropped");
			TestServers.send(session, "dup", Map.of(Message.HDR_DUPLICATE_DETECTION_ID.toString(), new byte[] { 2 }),
				"kept");
		}
		assertEquals(1, server.locateQueue("dup").getMessageCount());
		assertEquals(1, server.getTotalMessageCount());
		server.stop();
	}
}
