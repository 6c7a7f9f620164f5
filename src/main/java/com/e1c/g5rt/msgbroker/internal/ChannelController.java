/*
 * Manages anycast queues on the wrapped Artemis server and reports its addresses to the host. Each
 * queue operation first looks the queue up with locateQueue and raises IllegalArgumentException
 * with a host message when the queue is missing or already there. Checked exceptions from the
 * server are wrapped in RuntimeException. Renaming is built from the other operations in a fixed
 * order: check the source, create the target, move the messages, then remove the source.
 */
package com.e1c.g5rt.msgbroker.internal;

import com.e1c.g5rt.msgbroker.BrokerChannelInfo;
import com.e1c.g5rt.msgbroker.IChannelController;
import com.e1c.g5rt.msgbroker.IMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.server.Queue;

/**
 * Creates, removes, renames and lists the broker's queues
 */
public final class ChannelController implements IChannelController
{
	/**
	 * The server whose queues, post office and address info every method reads.
	 */
	private final ArtemisWrapper artemis;

	public ChannelController(ArtemisWrapper artemis)
	{
		this.artemis = artemis;
	}

	/**
	 * Creates an anycast durable queue on an address of the same name
	 */
	@Override
	public void createQueue(String name)
	{
		// Checked before creating, so a duplicate name fails with the host's queueAlreadyExists
		// message.
		if (artemis.locateQueue(SimpleString.toSimpleString(name)) != null)
		{
			throw new IllegalArgumentException(String.format(IMessages.INSTANCE.queueAlreadyExists(), name));
		}
		try
		{
			artemis.createQueue(new QueueConfiguration(name).setRoutingType(RoutingType.ANYCAST).setDurable(true));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void removeQueue(String name)
	{
		// An unknown name throws here, before the server is asked to destroy anything.
		existingQueue(name);
		try
		{
			artemis.destroyQueue(SimpleString.toSimpleString(name), null, false, true, true);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the new queue, moves the messages to it and removes the old one
	 */
	@Override
	public void renameQueue(String from, String to)
	{
		// The source is resolved first, so a missing source fails before the target is created;
		// createQueue then fails on a taken target name before any message moves.
		Queue source = existingQueue(from);
		createQueue(to);
		SimpleString target = SimpleString.toSimpleString(to);
		try
		{
			// A null filter moves every message. The binding is looked up by the target name,
			// which is also its address because createQueue gives the queue an address of the same
			// name. If the move throws, removeQueue is not reached and the source queue stays.
			source.moveReferences(null, target, artemis.getPostOffice().getBinding(target));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		removeQueue(from);
	}

	@Override
	public Set<String> getChannelsNames()
	{
		// Returns address names, not queue names, and the set drops duplicates.
		return artemis.getPostOffice().getAddresses().stream().map(SimpleString::toString).collect(Collectors.toSet());
	}

	/**
	 * Lists an anycast address as a queue and a multicast one as a topic with its queues
	 */
	@Override
	public Collection<BrokerChannelInfo> addresses()
	{
		List<BrokerChannelInfo> result = new ArrayList<>();
		for (SimpleString address : artemis.getPostOffice().getAddresses())
		{
			// An address that allows anycast is listed as a plain queue even if it also allows
			// multicast. Only the other addresses go through bindingQuery to collect their queue
			// names.
			if (artemis.getAddressInfo(address).getRoutingTypes().contains(RoutingType.ANYCAST))
			{
				result.add(new BrokerChannelInfo(address.toString()));
				continue;
			}
			try
			{
				result.add(new BrokerChannelInfo(address.toString(), artemis.bindingQuery(address).getQueueNames()
					.stream().map(SimpleString::toString).collect(Collectors.toList())));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	private Queue existingQueue(String name)
	{
		Queue queue = artemis.locateQueue(SimpleString.toSimpleString(name));
		if (queue == null)
		{
			throw new IllegalArgumentException(String.format(IMessages.INSTANCE.queueDoesNotExists(), name));
		}
		return queue;
	}
}
