/*
 * Checks that the backup exporter writes paged and large messages and leaves out acknowledged
 * ones. A plain broker is built whose address pages past 10,000 bytes and whose client treats
 * messages of 50,000 bytes or more as large. Thirty durable messages are sent and the first
 * fifteen acknowledged, and the broker is stopped. The exporter, given only the broker's
 * configuration, must then write fifteen message elements, one of them marked large.
 */
package com.e1c.g5rt.msgbroker.internal.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.g5rt.msgbroker.ExportOptions;

import java.io.StringWriter;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.api.core.client.ClientConsumer;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import org.apache.activemq.artemis.api.core.client.ServerLocator;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.impl.ActiveMQServerImpl;
import org.apache.activemq.artemis.core.settings.impl.AddressFullMessagePolicy;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueExporterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pagedAndLargeMessagesAreExportedWithoutAcknowledgedOnes() throws Exception
	{
		String dir = folder.getRoot().getPath();
		// Security is off and each store has its own subfolder of the temporary root, so the
		// exporter can find them through this same configuration object.
		ConfigurationImpl config = new ConfigurationImpl().setSecurityEnabled(false).setJournalDirectory(dir + "/j")
			.setBindingsDirectory(dir + "/b").setPagingDirectory(dir + "/p").setLargeMessagesDirectory(dir + "/l");
		config.addAcceptorConfiguration("vm", "vm://5");
		// With a 10,000-byte limit and the PAGE policy, the 1,000-byte messages overflow into
		// paging after about ten sends, which the assertion below checks.
		config.addAddressesSetting("#",
			new AddressSettings().setMaxSizeBytes(10000).setAddressFullMessagePolicy(AddressFullMessagePolicy.PAGE));
		ActiveMQServerImpl server = new ActiveMQServerImpl(config);
		server.start();
		// Only the message at index 25, with its 100,000-byte body, reaches the 50,000-byte
		// threshold and is sent as a large message.
		try (ServerLocator locator = ActiveMQClient.createServerLocator("vm://5").setMinLargeMessageSize(50000);
			ClientSessionFactory factory = locator.createSessionFactory();
			ClientSession session = factory.createSession())
		{
			session.createQueue(new QueueConfiguration("paged").setRoutingType(RoutingType.ANYCAST));
			ClientProducer producer = session.createProducer("paged");
			for (int i = 0; i < 30; i++)
			{
				ClientMessage message = session.createMessage(true);
				message.getBodyBuffer().writeBytes(new byte[i == 25 ? 100000 : 1000]);
				producer.send(message);
			}
			assertTrue(server.getPagingManager().getPageStore(producer.getAddress()).isPaging());
			session.start();
			ClientConsumer consumer = session.createConsumer("paged");
			// Acknowledging fifteen of the thirty messages leaves the other fifteen, indices 15 to
			// 29, in the store. Index 25, the large one, is among them.
			for (int i = 0; i < 15; i++)
			{
				consumer.receive(2000).acknowledge();
			}
		}
		// The broker is stopped before exporting, so the exporter reads the journal and paging
		// files at rest.
		server.stop();

		StringWriter out = new StringWriter();
		new QueueExporter().exportData(out, config, new ExportOptions(true));
		// Splitting on "<message " gives one more piece than there are matches: fifteen elements
		// give sixteen pieces, hence the minus one.
		assertEquals(15, out.toString().split("<message ").length - 1);
		assertTrue(out.toString().contains("isLarge=\"true\""));
	}
}
