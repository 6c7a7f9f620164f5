package com.e1c.g5rt.msgbroker.example;

import com.e1c.g5rt.msgbroker.ArtemisEmbeddedServer;
import com.e1c.g5rt.msgbroker.ArtemisEmbeddedServerConfig;
import com.e1c.g5rt.msgbroker.EverythingAllowedWithoutCheck;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.api.core.client.ClientConsumer;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import org.apache.activemq.artemis.api.core.client.ServerLocator;

/**
 * Runs the broker as a host does: sends and receives two messages through the in-memory URL
 */
public final class Example
{
	public static void main(String[] args) throws Exception
	{
		Path dataDirectory = Files.createTempDirectory("msgbroker-example");
		// This constructor takes no TCP settings, so the broker is reachable only through the
		// in-VM URL.
		ArtemisEmbeddedServerConfig config = new ArtemisEmbeddedServerConfig("example", dataDirectory, "vm://0",
			1000, 2, 10000, 3, "DLQ", "ExpiryQueue");
		ArtemisEmbeddedServer server = new ArtemisEmbeddedServer(config,
			message -> System.out.println("Broker failed: " + message), null, 1 << 20);
		// start requires a security manager to have been set first.
		server.setSecurityManager(new EverythingAllowedWithoutCheck());
		server.start();

		try (ServerLocator locator = ActiveMQClient.createServerLocator("vm://0");
			ClientSessionFactory factory = locator.createSessionFactory();
			ClientSession session = factory.createSession())
		{
			session.createQueue(new QueueConfiguration("example").setRoutingType(RoutingType.ANYCAST));
			try (ClientProducer producer = session.createProducer("example"))
			{
				for (String text : new String[] { "first", "second" })
				{
					ClientMessage message = session.createMessage(true);
					message.getBodyBuffer().writeString(text);
					producer.send(message);
				}
			}
			// Starting the session is what lets the consumer below receive. The producer did not
			// need it.
			session.start();
			try (ClientConsumer consumer = session.createConsumer("example"))
			{
				// The loop stops at the first one-second receive timeout, after "first" and
				// "second" have been printed.
				for (ClientMessage message; (message = consumer.receive(1000)) != null;)
				{
					message.acknowledge();
					System.out.println("Received: " + message.getBodyBuffer().readString());
				}
			}
		}
		server.stop();
	}
}
