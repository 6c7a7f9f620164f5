/*
 * Reads the export XML as a stream and recreates its contents in a broker reached by a core client
 * at the given URL. importData handles the events in document order. Address and queue binding
 * elements create bindings that are missing, message elements are read by Artemis's
 * XMLMessageImporter and sent, and start elements inside the metadata element go to the host's
 * metadata reader. Bindings and messages pass through the options' transformers and predicates.
 * Messages are routed straight to queue IDs, fetched once per queue name from the management
 * address. The helper methods rely on the session, reader and options fields that importData sets.
 */
package com.e1c.g5rt.msgbroker.internal.backup;

import com.e1c.g5rt.msgbroker.ImportOptions;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.activemq.artemis.api.config.ActiveMQDefaultConfiguration;
import org.apache.activemq.artemis.api.core.Message;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientRequestor;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import org.apache.activemq.artemis.api.core.client.ServerLocator;
import org.apache.activemq.artemis.api.core.management.ManagementHelper;
import org.apache.activemq.artemis.api.core.management.ResourceNames;
import org.apache.activemq.artemis.cli.commands.tools.xml.XMLMessageImporter;
import org.apache.activemq.artemis.cli.commands.tools.xml.XmlDataConstants;

/**
 * Reads the XML that {@link QueueExporter} writes into a running broker through a core client
 */
public final class QueueImporter
{
	/**
	 * Maps a queue name to its queue ID; filled by queueId and kept for the importer's life.
	 */
	private final Map<String, Long> queueIdCache = new HashMap<>();
	private ClientSession session;
	private XMLStreamReader reader;
	private ImportOptions options;

	/**
	 * Creates the bindings where missing and sends the messages to their queues
	 */
	public void importData(InputStream in, String inMemoryUrl, ImportOptions options)
	{
		this.options = options;
		// Session, factory and locator are closed in that order when the import ends or fails.
		try (ServerLocator locator = ActiveMQClient.createServerLocator(inMemoryUrl);
			ClientSessionFactory factory = locator.createSessionFactory();
			ClientSession clientSession = factory.createSession())
		{
			session = clientSession;
			// The session is started so that management replies can be received.
			session.start();
			reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			XMLMessageImporter messageReader = new XMLMessageImporter(reader, session);
			boolean inMetadata = false;
			while (reader.hasNext())
			{
				if (reader.isStartElement())
				{
					String element = reader.getLocalName();
					// The metadata element itself arrives while inMetadata is still false, and the
					// flag is set only after dispatch, so the host reader gets just the elements
					// inside it.
					if (inMetadata)
					{
						options.getMetadataReader().accept(reader);
					}
					else if (XmlDataConstants.ADDRESS_BINDINGS_CHILD.equals(element))
					{
						bindAddress();
					}
					else if (XmlDataConstants.QUEUE_BINDINGS_CHILD.equals(element))
					{
						bindQueue();
					}
					else if (XmlDataConstants.MESSAGES_CHILD.equals(element))
					{
						sendMessage(messageReader.readMessage(false));
					}
					inMetadata |= QueueExporter.METADATA.equals(element);
				}
				else if (reader.isEndElement() && QueueExporter.METADATA.equals(reader.getLocalName()))
				{
					inMetadata = false;
				}
				// Always advances one event, from wherever a handler left the reader.
				reader.next();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private void bindAddress() throws Exception
	{
		// The name is transformed before the predicate and the existence check, so both see the
		// new name.
		String name = options.getQueueAddressBindingNameTransformer()
			.apply(reader.getAttributeValue(null, QueueExporter.NAME));
		// An existing address is left as it is, routing types included.
		if (!options.getAddressProcessPredicate().test(name) || session.addressQuery(SimpleString.toSimpleString(name)).isExists())
		{
			return;
		}
		EnumSet<RoutingType> routingTypes = EnumSet.noneOf(RoutingType.class);
		// Splits on the same separator that QueueExporter joins with.
		for (String routingType : reader.getAttributeValue(null, QueueExporter.ROUTING_TYPES).split(", "))
		{
			routingTypes.add(RoutingType.valueOf(routingType));
		}
		session.createAddress(SimpleString.toSimpleString(name), routingTypes, false);
	}

	private void bindQueue() throws Exception
	{
		String address = options.getQueueBindingAddressTransformer()
			.apply(reader.getAttributeValue(null, QueueExporter.ADDRESS));
		String name = options.getQueueBindingNameTransformer().apply(reader.getAttributeValue(null, QueueExporter.NAME));
		// Skipped when the predicate refuses the transformed pair or a queue with the new name
		// exists; an existing queue keeps its address and filter.
		if (!options.getBindingProcessPredicate().apply(address, name)
			|| session.queueQuery(SimpleString.toSimpleString(name)).isExists())
		{
			return;
		}
		// The exporter writes an empty filter-string for a queue without a filter, and that value
		// is passed on unchanged.
		session.createQueue(new QueueConfiguration(name).setAddress(address)
			.setRoutingType(RoutingType.valueOf(reader.getAttributeValue(null, QueueExporter.ROUTING_TYPE)))
			.setFilterString(reader.getAttributeValue(null, QueueExporter.FILTER_STRING)));
	}

	/**
	 * Sends the message, when the transformer accepts it, to exactly the queues of its list
	 */
	private void sendMessage(XMLMessageImporter.MessageInfo info) throws Exception
	{
		List<String> queues = info.queues;
		// The transformer gets the queue list and the message properties, and the list is read
		// after it returns; a false result drops the message.
		if (!options.getMessageTransformer().apply(queues, info.message.toPropertyMap()))
		{
			return;
		}
		// Eight bytes per queue ID, big-endian by ByteBuffer default; two queues make a 16-byte
		// array.
		ByteBuffer queueIds = ByteBuffer.allocate(queues.size() * Long.BYTES);
		for (String queue : queues)
		{
			queueIds.putLong(queueId(queue));
		}
		// The route-to-IDs header sends the message to exactly these queues rather than routing by
		// address.
		info.message.putBytesProperty(Message.HDR_ROUTE_TO_IDS, queueIds.array());
		// The producer targets the address of the first queue, so the list must not be empty, or
		// get(0) throws.
		try (ClientProducer producer = session.createProducer(
			session.queueQuery(SimpleString.toSimpleString(queues.get(0))).getAddress()))
		{
			producer.send(info.message);
		}
		// The temporary file XMLMessageImporter may have made for the body is deleted once the
		// message is sent.
		if (info.tempFile != null)
		{
			info.tempFile.delete();
		}
	}

	/**
	 * Asks management for the queue's ID once per import
	 */
	private long queueId(String queue) throws Exception
	{
		Long id = queueIdCache.get(queue);
		if (id == null)
		{
			try (ClientRequestor requestor = new ClientRequestor(session, ActiveMQDefaultConfiguration.getDefaultManagementAddress()))
			{
				ClientMessage request = session.createMessage(false);
				// Asks for the ID attribute of the queue's management resource.
				ManagementHelper.putAttribute(request, ResourceNames.QUEUE + queue, "ID");
				// The reply is read as a Number and widened to long.
				id = ((Number)ManagementHelper.getResult(requestor.request(request))).longValue();
			}
			queueIdCache.put(queue, id);
		}
		return id;
	}
}
