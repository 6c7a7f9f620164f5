/*
 * Each period, snapshots every queue binding's name, address, message count and acknowledged
 * count. The whole list goes to each registered client only when it differs from the previous
 * snapshot. The Artemis scheduled component base calls run each period. Clients are kept in a
 * copy-on-write list, so register and unregister can run during a notification.
 */
package com.e1c.g5rt.msgbroker.internal;

import com.e1c.g5rt.msgbroker.BrokerChannelState;
import com.e1c.g5rt.msgbroker.IChannelStateMonitorClient;
import com.e1c.g5rt.msgbroker.IStateMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.activemq.artemis.core.postoffice.QueueBinding;
import org.apache.activemq.artemis.core.server.ActiveMQScheduledComponent;
import org.apache.activemq.artemis.core.server.Queue;

/**
 * Reads the queues' counters each period and hands them to the clients when they change
 */
public final class StateMonitor extends ActiveMQScheduledComponent implements IStateMonitor
{
	private final ArtemisWrapper artemis;
	private final List<IChannelStateMonitorClient> clients = new CopyOnWriteArrayList<>();
	/**
	 * Null until the first run, so the first snapshot is always delivered; read and written only
	 * in run.
	 */
	private List<BrokerChannelState> lastState;

	public StateMonitor(ArtemisWrapper artemis, ScheduledExecutorService scheduledExecutorService,
		Executor executor, long checkPeriod, TimeUnit timeUnit)
	{
		super(scheduledExecutorService, executor, checkPeriod, timeUnit, false);
		this.artemis = artemis;
	}

	@Override
	public void register(IChannelStateMonitorClient client)
	{
		clients.add(client);
	}

	@Override
	public void unregister(IChannelStateMonitorClient client)
	{
		clients.remove(client);
	}

	@Override
	public void run()
	{
		// Bindings that are not queue bindings are dropped.
		List<BrokerChannelState> state = artemis.getPostOffice().getAllBindings()
			.filter(QueueBinding.class::isInstance)
			.map(binding -> {
				Queue queue = ((QueueBinding)binding).getQueue();
				return new BrokerChannelState(queue.getName().toString(), queue.getAddress().toString(),
					queue.getMessageCount(), queue.getMessagesAcknowledged());
			})
			.collect(Collectors.toList());
		// List.equals compares element by element in order using BrokerChannelState.equals, so a
		// change in binding order also counts as a change.
		if (state.equals(lastState))
		{
			return;
		}
		lastState = state;
		for (IChannelStateMonitorClient client : clients)
		{
			client.onStateChanged(state);
		}
	}
}
