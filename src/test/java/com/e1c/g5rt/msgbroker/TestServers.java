package com.e1c.g5rt.msgbroker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.api.core.client.ClientConsumer;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import org.apache.activemq.artemis.api.core.client.ServerLocator;

/**
 * Builds servers in temporary folders and talks to them as a core client
 */
final class TestServers
{
	static final String IN_MEMORY_URL = "vm://0";
	/**
	 * 1 << 20 is 1,048,576 bytes, a free-space minimum small enough for a test disk to meet.
	 */
	static final long MIN_FREE_SPACE = 1 << 20;

	private TestServers()
	{
	}

	/**
	 * TCP stays off, so port 0 and a null host pass the constructor's checks.
	 */
	static ArtemisEmbeddedServerConfig config(Path dir, long stateCheckPeriod, String loggerName)
	{
		return new ArtemisEmbeddedServerConfig("test", dir, IN_MEMORY_URL, null, 0, false, 1000, 2, 10000, 3, "DLQ",
			"ExpiryQueue", stateCheckPeriod, loggerName);
	}

	static ArtemisEmbeddedServer start(ArtemisEmbeddedServerConfig config, ISecurityManager securityManager,
		IArtemisFailureCallback failureCallback) throws Exception
	{
		ArtemisEmbeddedServer server = new ArtemisEmbeddedServer(config, failureCallback, null, MIN_FREE_SPACE);
		// The security manager has to be set before start, since start refuses to run without one.
		server.setSecurityManager(securityManager);
		server.start();
		return server;
	}

	static ArtemisEmbeddedServer start(Path dir) throws Exception
	{
		return start(config(dir, 0, null), new EverythingAllowedWithoutCheck(), message -> {});
	}

	static ClientSession session(String url, String user) throws Exception
	{
		ServerLocator locator = ActiveMQClient.createServerLocator(url);
		ClientSessionFactory factory = locator.createSessionFactory();
		// The user is passed as both name and password, and null gives an anonymous session. Sends
		// and acknowledgements are auto-committed, so acknowledge in receive takes effect without
		// an explicit commit.
		ClientSession session = factory.createSession(user, user, false, true, true, false, 0);
		// A session must be started for its consumers to get messages, so callers can receive
		// right away.
		session.start();
		return session;
	}

	/**
	 * Sends durable text messages, each with the properties given
	 */
	static void send(ClientSession session, String address, Map<String, Object> properties, String... bodies)
		throws Exception
	{
		try (ClientProducer producer = session.createProducer(address))
		{
			for (String body : bodies)
			{
				ClientMessage message = session.createMessage(true);
				message.getBodyBuffer().writeString(body);
				// Every message gets all of the given properties. An empty map leaves messages
				// without properties.
				properties.forEach(message::putObjectProperty);
				producer.send(message);
			}
		}
	}

	/**
	 * Receives and acknowledges up to count messages, returning their bodies
	 */
	static List<String> receive(ClientSession session, String queue, int count) throws Exception
	{
		List<String> bodies = new ArrayList<>();
		try (ClientConsumer consumer = session.createConsumer(queue))
		{
			// The loop ends either at count messages or at the first receive that waits two
			// seconds for nothing. Asking for three when two exist therefore returns two after
			// that wait.
			for (ClientMessage message; bodies.size() < count && (message = consumer.receive(2000)) != null;)
			{
				message.acknowledge();
				bodies.add(message.getBodyBuffer().readString());
			}
		}
		return bodies;
	}
}
