/*
 * Describes one broker destination, either a topic with its subscription names or a queue with
 * none. The two constructors decide which kind it is, and equality is based on name, kind and
 * subscriptions.
 */
package com.e1c.g5rt.msgbroker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Stream;

public final class BrokerChannelInfo
{
	private final String destination;
	private final boolean isQueue;
	private final Collection<String> subscriptions;

	public BrokerChannelInfo(String topic, Collection<String> subscriptions)
	{
		this.destination = topic;
		this.isQueue = false;
		// Copies the caller's collection, so later changes to it do not show here.
		// getSubscriptions exposes only a stream.
		this.subscriptions = new ArrayList<>(subscriptions);
	}

	public BrokerChannelInfo(String queue)
	{
		this.destination = queue;
		this.isQueue = true;
		this.subscriptions = new ArrayList<>();
	}

	public Stream<String> getSubscriptions()
	{
		return subscriptions.stream();
	}

	public String getName()
	{
		return destination;
	}

	public boolean isQueue()
	{
		return isQueue;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		BrokerChannelInfo that = (BrokerChannelInfo)o;

		if (isQueue != that.isQueue)
		{
			return false;
		}
		if (!destination.equals(that.destination))
		{
			return false;
		}
		// ArrayList equality depends on order, so the same subscriptions listed in a different
		// order make the two objects unequal.
		return subscriptions.equals(that.subscriptions);
	}

	@Override
	public int hashCode()
	{
		// Calls destination.hashCode() directly, so it needs a non-null name, as the package's
		// non-null parameter default expects.
		int result = destination.hashCode();
		result = 31 * result + (isQueue ? 1 : 0);
		result = 31 * result + subscriptions.hashCode();
		return result;
	}
}
