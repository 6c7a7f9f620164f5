/*
 * Checks that a registered monitor client receives lists of per-channel states while the broker's
 * periodic state check runs, and stops receiving them after unregister. The client simply queues
 * every list it is handed, and the test polls that queue for an expected snapshot.
 */
package com.e1c.g5rt.msgbroker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StateMonitorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void clientGetsChangedCountersUntilUnregistered() throws Exception
	{
		// A nonzero state-check period enables the monitor. TestServers.start(Path) passes 0
		// instead.
		ArtemisEmbeddedServer server = TestServers.start(TestServers.config(folder.getRoot().toPath(), 100, null),
			new EverythingAllowedWithoutCheck(), message -> {});
		LinkedBlockingQueue<List<BrokerChannelState>> states = new LinkedBlockingQueue<>();
		IChannelStateMonitorClient client = states::add;
		server.getStateMonitor().register(client);
		server.getChannelController().createQueue("m1");
		server.getChannelController().createQueue("m2");
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null))
		{
			TestServers.send(session, "m1", Map.of(), "a", "b", "c");
			TestServers.send(session, "m2", Map.of(), "d", "e");
			TestServers.receive(session, "m1", 2);
			// m1 had three messages sent and two consumed, and m2 had two sent and none consumed.
			// The expected counter pairs are therefore (1, 2) for m1 and (2, 0) for m2.
			List<BrokerChannelState> expected = List.of(new BrokerChannelState("m1", "m1", 1, 2),
				new BrokerChannelState("m2", "m2", 2, 0));
			List<BrokerChannelState> state;
			// Reports arrive periodically and early ones may show intermediate counts, so the loop
			// keeps polling. A five-second gap with no report ends it with null and fails the
			// test.
			do
			{
				state = states.poll(5, TimeUnit.SECONDS);
			}
			while (state != null && !state.containsAll(expected));
			assertNotNull(state);

			server.getStateMonitor().unregister(client);
			// The pause lets any report already in progress land before the queue is cleared. Only
			// reports produced after unregister then count.
			Thread.sleep(300);
			states.clear();
			TestServers.send(session, "m2", Map.of(), "f");
			// A new send would change m2's counters, so any list arriving within 500 ms would mean
			// that the client is still registered.
			assertNull(states.poll(500, TimeUnit.MILLISECONDS));
		}
		server.stop();
	}
}
