/*
 * An immutable snapshot of one channel: its name, address, message count and acknowledged count.
 * Monitor clients receive lists of these.
 */
package com.e1c.g5rt.msgbroker;

import java.util.Objects;

public final class BrokerChannelState
{
	private final String name;
	private final String address;
	private final long messageCount;
	private final long messagesAcked;

	public BrokerChannelState(String name, String address, long messageCount, long messagesAcked)
	{
		this.name = name;
		this.address = address;
		this.messageCount = messageCount;
		this.messagesAcked = messagesAcked;
	}

	public String getName()
	{
		return name;
	}

	public String getAddress()
	{
		return address;
	}

	public long getMessageCount()
	{
		return messageCount;
	}

	public long getMessagesAcked()
	{
		return messagesAcked;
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

		BrokerChannelState that = (BrokerChannelState)o;

		if (messageCount != that.messageCount)
		{
			return false;
		}
		if (messagesAcked != that.messagesAcked)
		{
			return false;
		}
		// Objects.equals treats two null names, or two null addresses, as equal instead of
		// throwing.
		if (!Objects.equals(name, that.name))
		{
			return false;
		}
		return Objects.equals(address, that.address);
	}

	@Override
	public int hashCode()
	{
		// Uses the same four fields as equals, so equal states hash alike.
		return Objects.hash(name, address, messageCount, messagesAcked);
	}

	@Override
	public String toString()
	{
		// The address is not printed, so two states that differ only in address print the same
		// text.
		return "BrokerChannelState{" + "name='" + this.name + '\'' + ", messageCount=" + messageCount + ", messagesAcked="
			+ messagesAcked + '}';
	}
}
