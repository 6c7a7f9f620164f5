/*
 * Logs broker events through an SLF4J logger named by the host, acting as an Artemis server plugin
 * whose hooks the broker calls. Four flags, one each for connection, session, consumer and message
 * events, gate the hooks. The host flips them through the AtomicBoolean objects the getters
 * return, so a change applies on the next event without a setter. Message events also print the
 * properties the host chose, and queue and address names pass through an optional transformer
 * before they are logged.
 */
package com.e1c.g5rt.msgbroker.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.msgbroker.ILoggingController;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.activemq.artemis.api.core.Message;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.postoffice.RoutingStatus;
import org.apache.activemq.artemis.core.server.MessageReference;
import org.apache.activemq.artemis.core.server.ServerConsumer;
import org.apache.activemq.artemis.core.server.ServerSession;
import org.apache.activemq.artemis.core.server.impl.AckReason;
import org.apache.activemq.artemis.core.server.plugin.ActiveMQServerPlugin;
import org.apache.activemq.artemis.core.transaction.Transaction;
import org.apache.activemq.artemis.spi.core.protocol.RemotingConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broker plugin that logs connection, session, consumer and message events to the host's logger
 */
public final class LoggingController implements ILoggingController, ActiveMQServerPlugin
{
	private final Logger logger;
	/**
	 * All flags start false, so nothing is logged until the host sets one.
	 */
	private final AtomicBoolean logConnectionEvents = new AtomicBoolean();
	private final AtomicBoolean logSessionEvents = new AtomicBoolean();
	private final AtomicBoolean logConsumerEvents = new AtomicBoolean();
	private final AtomicBoolean logMessageEvents = new AtomicBoolean();
	/**
	 * Copy-on-write, so properties() can iterate while the host replaces the contents.
	 */
	private final List<String> customMessageProperties = new CopyOnWriteArrayList<>();
	/**
	 * Volatile, so a transformer set by the host is seen by broker threads; null means names are
	 * logged as they are.
	 */
	private volatile Function<String, String> nameTransformer;

	public LoggingController(String loggerName)
	{
		this.logger = LoggerFactory.getLogger(loggerName);
	}

	/**
	 * Returns the live flag, not its value: setting it turns logging of these events on or off.
	 */
	@Override
	public AtomicBoolean isLogConnectionEvents()
	{
		return logConnectionEvents;
	}

	@Override
	public AtomicBoolean isLogSessionEvents()
	{
		return logSessionEvents;
	}

	@Override
	public AtomicBoolean isLogConsumerEvents()
	{
		return logConsumerEvents;
	}

	@Override
	public AtomicBoolean isLogMessageEvents()
	{
		return logMessageEvents;
	}

	/**
	 * Returns the live list, so a caller that changes it changes what later message events print.
	 */
	@Override
	public List<String> getCustomMessageProperties()
	{
		return customMessageProperties;
	}

	@Override
	public void setCustomMessageProperties(Collection<String> newPropertiesNames)
	{
		customMessageProperties.clear();
		customMessageProperties.addAll(newPropertiesNames);
	}

	@Override
	public void setNameTransformer(Function<String, String> transformer)
	{
		nameTransformer = transformer;
	}

	@Override
	@Nullable
	public Function<String, String> getNameTransformer()
	{
		return nameTransformer;
	}

	@Override
	public void afterCreateConnection(RemotingConnection connection)
	{
		if (logConnectionEvents.get())
		{
			logger.info("Connection created: id={}, remote={}", connection.getID(), connection.getRemoteAddress());
		}
	}

	@Override
	public void afterDestroyConnection(RemotingConnection connection)
	{
		if (logConnectionEvents.get())
		{
			logger.info("Connection destroyed: id={}, remote={}", connection.getID(), connection.getRemoteAddress());
		}
	}

	@Override
	public void afterCreateSession(ServerSession session)
	{
		if (logSessionEvents.get())
		{
			logger.info("Session created: name={}, user={}", session.getName(), session.getUsername());
		}
	}

	@Override
	public void afterCloseSession(ServerSession session, boolean failed)
	{
		if (logSessionEvents.get())
		{
			logger.info("Session closed: name={}, failed={}", session.getName(), failed);
		}
	}

	@Override
	public void afterCreateConsumer(ServerConsumer consumer)
	{
		if (logConsumerEvents.get())
		{
			logger.info("Consumer created: id={}, queue={}", consumer.getID(), transform(consumer.getQueueName()));
		}
	}

	@Override
	public void afterCloseConsumer(ServerConsumer consumer, boolean failed)
	{
		if (logConsumerEvents.get())
		{
			logger.info("Consumer closed: id={}, queue={}, failed={}", consumer.getID(),
				transform(consumer.getQueueName()), failed);
		}
	}

	@Override
	public void afterSend(ServerSession session, Transaction tx, Message message, boolean direct,
		boolean noAutoCreateQueue, RoutingStatus result)
	{
		if (logMessageEvents.get())
		{
			// The property string is built only when message logging is on, since it reads each
			// configured property from the message.
			logger.info("Message sent: id={}, address={}, status={}, properties={}", message.getMessageID(),
				transform(message.getAddressSimpleString()), result, properties(message));
		}
	}

	@Override
	public void afterDeliver(ServerConsumer consumer, MessageReference reference)
	{
		if (logMessageEvents.get())
		{
			logger.info("Message delivered: id={}, queue={}, properties={}", reference.getMessageID(),
				transform(reference.getQueue().getName()), properties(reference.getMessage()));
		}
	}

	@Override
	public void messageAcknowledged(Transaction tx, MessageReference reference, AckReason reason,
		ServerConsumer consumer)
	{
		if (logMessageEvents.get())
		{
			logger.info("Message acknowledged: id={}, queue={}, reason={}, properties={}", reference.getMessageID(),
				transform(reference.getQueue().getName()), reason, properties(reference.getMessage()));
		}
	}

	private String transform(SimpleString name)
	{
		// Reads the volatile field once, so a concurrent setNameTransformer(null) can't land
		// between the null check and apply.
		Function<String, String> transformer = nameTransformer;
		// String.valueOf turns a null name into "null" instead of throwing.
		return transformer == null ? String.valueOf(name) : transformer.apply(String.valueOf(name));
	}

	private String properties(Message message)
	{
		// Builds a brace-wrapped list in the order of customMessageProperties. Example: properties
		// a and b holding 1 and x give {a=1, b=x}; with no properties the result is {}.
		StringBuilder result = new StringBuilder("{");
		for (String name : customMessageProperties)
		{
			// The length is 1 only while just the opening brace is there, so every entry but the
			// first gets a separator. A null property value prints as null.
			result.append(result.length() > 1 ? ", " : "").append(name).append('=')
				.append(message.getObjectProperty(name));
		}
		return result.append('}').toString();
	}
}
