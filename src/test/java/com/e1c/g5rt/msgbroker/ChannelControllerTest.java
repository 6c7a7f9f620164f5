/*
 * Drives the channel controller of a running broker: creating, renaming and removing queues,
 * listing channel names and reading address information, including a multicast address with two
 * subscriptions. The failure cases check that duplicate or missing queue names throw
 * IllegalArgumentException with exact message texts, and that a failed rename leaves the source
 * queue in place.
 */
package com.e1c.g5rt.msgbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelControllerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void queuesAreCreatedRenamedWithTheirMessagesRemovedAndListed() throws Exception
	{
		ArtemisEmbeddedServer server = TestServers.start(folder.getRoot().toPath());
		IChannelController channels = server.getChannelController();
		channels.createQueue("q1");
		channels.createQueue("q2");
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null))
		{
			TestServers.send(session, "q1", Map.of(), "a", "b");
			// The rename happens after a and b are sent, so the receive from q3 proves that the
			// messages move with the queue.
			channels.renameQueue("q1", "q3");
			channels.removeQueue("q2");
			assertNull(server.locateQueue("q1"));
			assertEquals(List.of("a", "b"), TestServers.receive(session, "q3", 3));

			// Two multicast queues on one address "news" form a single channel with two
			// subscriptions instead of two queues.
			session.createQueue(new QueueConfiguration("s1").setAddress("news").setRoutingType(RoutingType.MULTICAST));
			session.createQueue(new QueueConfiguration("s2").setAddress("news").setRoutingType(RoutingType.MULTICAST));
		}
		Set<String> names = channels.getChannelsNames();
		// The listed names are address names, so "news" and the broker's "DLQ" appear alongside
		// q3.
		assertTrue(names.containsAll(List.of("q3", "DLQ", "news")));
		assertFalse(names.contains("q1") || names.contains("q2"));

		Collection<BrokerChannelInfo> addresses = channels.addresses();
		// contains relies on BrokerChannelInfo equality matching a name-only instance for the
		// anycast queue q3.
		assertTrue(addresses.contains(new BrokerChannelInfo("q3")));
		BrokerChannelInfo topic = addresses.stream().filter(info -> info.getName().equals("news")).findFirst().get();
		assertFalse(topic.isQueue());
		assertEquals(Set.of("s1", "s2"), topic.getSubscriptions().collect(Collectors.toSet()));
		server.stop();
	}

	@Test
	public void wrongQueueNamesFailWithTheMessageText() throws Exception
	{
		ArtemisEmbeddedServer server = TestServers.start(folder.getRoot().toPath());
		IChannelController channels = server.getChannelController();
		channels.createQueue("q1");
		// The exception texts are asserted verbatim, including the quoted queue name, so changing
		// the wording breaks these tests.
		assertEquals("Уже существует очередь: 'q1'",
			assertThrows(IllegalArgumentException.class, () -> channels.createQueue("q1")).getMessage());
		assertEquals("Не существует очередь: 'missing'",
			assertThrows(IllegalArgumentException.class, () -> channels.removeQueue("missing")).getMessage());
		assertThrows(IllegalArgumentException.class, () -> channels.renameQueue("missing", "q2"));
		channels.createQueue("q2");
		assertEquals("Уже существует очередь: 'q2'",
			assertThrows(IllegalArgumentException.class, () -> channels.renameQueue("q1", "q2")).getMessage());
		// The rename to the existing name q2 failed, so q1 must still be listed.
		assertTrue(server.getChannelController().getChannelsNames().contains("q1"));
		server.stop();
	}
}
