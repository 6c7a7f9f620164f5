/*
 * Dumps the persisted bindings and messages of a broker data directory as XML that QueueImporter
 * reads back. exportData builds an offline journal storage manager and paging manager from the
 * configuration and fills the instance's maps from the bindings and message journals. It then
 * writes bindings, journal messages, paged messages and host metadata, in that order. Queue
 * bindings name the queue IDs, messageQueues holds the queues each message still sits on, and
 * pageAcks and pageTransactions decide which paged messages count. The maps are never cleared, so
 * a second call on one instance also writes the first call's data.
 */
package com.e1c.g5rt.msgbroker.internal.backup;

import com.e1c.g5rt.msgbroker.ExportOptions;

import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.activemq.artemis.api.core.ActiveMQBuffers;
import org.apache.activemq.artemis.api.core.ICoreMessage;
import org.apache.activemq.artemis.api.core.Message;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.cli.commands.tools.xml.XMLMessageExporter;
import org.apache.activemq.artemis.cli.commands.tools.xml.XmlDataConstants;
import org.apache.activemq.artemis.cli.commands.tools.xml.XmlDataExporter;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.journal.Journal;
import org.apache.activemq.artemis.core.journal.RecordInfo;
import org.apache.activemq.artemis.core.paging.PagedMessage;
import org.apache.activemq.artemis.core.paging.PagingStore;
import org.apache.activemq.artemis.core.paging.cursor.PagePosition;
import org.apache.activemq.artemis.core.paging.cursor.impl.PagePositionImpl;
import org.apache.activemq.artemis.core.paging.impl.Page;
import org.apache.activemq.artemis.core.paging.impl.PageTransactionInfoImpl;
import org.apache.activemq.artemis.core.paging.impl.PagingManagerImpl;
import org.apache.activemq.artemis.core.paging.impl.PagingStoreFactoryNIO;
import org.apache.activemq.artemis.core.persistence.impl.journal.AckDescribe;
import org.apache.activemq.artemis.core.persistence.impl.journal.DescribeJournal;
import org.apache.activemq.artemis.core.persistence.impl.journal.JournalRecordIds;
import org.apache.activemq.artemis.core.persistence.impl.journal.JournalStorageManager;
import org.apache.activemq.artemis.core.persistence.impl.journal.codec.CursorAckRecordEncoding;
import org.apache.activemq.artemis.core.persistence.impl.journal.codec.PageUpdateTXEncoding;
import org.apache.activemq.artemis.core.persistence.impl.journal.codec.PersistentAddressBindingEncoding;
import org.apache.activemq.artemis.core.persistence.impl.journal.codec.PersistentQueueBindingEncoding;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.apache.activemq.artemis.core.settings.impl.HierarchicalObjectRepository;
import org.apache.activemq.artemis.utils.ActiveMQThreadFactory;
import org.apache.activemq.artemis.utils.ExecutorFactory;
import org.apache.activemq.artemis.utils.actors.OrderedExecutorFactory;
import org.apache.activemq.artemis.utils.collections.LinkedListIterator;
import org.apache.activemq.artemis.utils.critical.EmptyCriticalAnalyzer;

/**
 * Writes the bindings and messages of a stopped broker's data directory as XML in the Artemis
 * export format
 */
public final class QueueExporter
{
	/**
	 * Element and attribute names shared with QueueImporter, which reads the same names back.
	 */
	static final String METADATA = "metadata";
	static final String ID = "id";
	static final String NAME = "name";
	static final String ADDRESS = "address";
	static final String FILTER_STRING = "filter-string";
	static final String ROUTING_TYPE = "routing-type";
	static final String ROUTING_TYPES = "routing-types";

	/**
	 * Tree maps keep bindings and messages in ascending ID order, which is the order they are
	 * written in.
	 */
	private final Map<Long, PersistentAddressBindingEncoding> addressBindings = new TreeMap<>();
	private final Map<Long, PersistentQueueBindingEncoding> queueBindings = new TreeMap<>();
	private final Map<Long, Message> messages = new TreeMap<>();
	/**
	 * Maps a journal message ID to the IDs of the queues that still hold a reference to it.
	 */
	private final Map<Long, Set<Long>> messageQueues = new HashMap<>();
	/**
	 * Maps a queue ID to the page positions that queue has acknowledged through cursor acks.
	 */
	private final Map<Long, Set<PagePosition>> pageAcks = new HashMap<>();
	/**
	 * IDs of page transactions found in the journal; paged messages of any other transaction are
	 * skipped.
	 */
	private final Set<Long> pageTransactions = new HashSet<>();
	private ExportOptions options;
	/**
	 * Both are set in exportData before writeMessage, which uses them, can run.
	 */
	private XMLMessageExporter messageExporter;

	/**
	 * Exports the data directory that the configuration names; the broker must not be running
	 */
	public void exportData(Writer out, ConfigurationImpl config, ExportOptions options)
	{
		this.options = options;
		// Threads for the storage and paging components, shut down in the finally block.
		ExecutorService executor = Executors.newCachedThreadPool(
			ActiveMQThreadFactory.defaultThreadFactory(getClass().getName()));
		ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		ExecutorFactory executorFactory = new OrderedExecutorFactory(executor);
		JournalStorageManager storage = new JournalStorageManager(config, EmptyCriticalAnalyzer.getInstance(),
			executorFactory, executorFactory);
		HierarchicalObjectRepository<AddressSettings> addressSettings =
			new HierarchicalObjectRepository<>(config.getWildcardConfiguration());
		// Default settings for every address, so the paging stores open with Artemis defaults.
		addressSettings.setDefault(new AddressSettings());
		PagingManagerImpl paging = new PagingManagerImpl(new PagingStoreFactoryNIO(storage, config.getPagingLocation(),
			1000L, scheduledExecutor, executorFactory, executorFactory, true, null), addressSettings);
		try
		{
			// Bindings are read before messages, so queue IDs can be turned into names when
			// messages are written.
			readBindings(storage.getBindingsJournal());
			readMessages(storage);

			// The importer reads a message body only when white space follows it, as the pretty
			// printer writes it.
			XMLStreamWriter xml = (XMLStreamWriter)Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
				new Class<?>[] { XMLStreamWriter.class },
				new XmlDataExporter.PrettyPrintHandler(XMLOutputFactory.newInstance().createXMLStreamWriter(out)));
			messageExporter = new XMLMessageExporter(xml);
			xml.writeStartElement(XmlDataConstants.DOCUMENT_PARENT);
			writeBindings(xml);
			xml.writeStartElement(XmlDataConstants.MESSAGES_PARENT);
			for (Map.Entry<Long, Message> entry : messages.entrySet())
			{
				// A message with no remaining queue gets an empty list and writeMessage skips it.
				// A queue ID with no binding record makes the lambda throw NullPointerException,
				// which ends the export as a RuntimeException.
				writeMessage(entry.getValue().toCore(), messageQueues.getOrDefault(entry.getKey(), Set.of()).stream()
					.map(queueBindings::get).map(binding -> binding.getQueueName().toString())
					.collect(Collectors.toList()));
			}
			// Paging starts only after the journal messages are written and is stopped in finally.
			paging.start();
			writePagedMessages(storage, paging);
			xml.writeEndElement();
			xml.writeStartElement(METADATA);
			// Each host writer adds its own elements for its queue inside the metadata element.
			for (String queue : options.getQueueMetadataWriterNames())
			{
				options.getQueueMetadataWriter(queue).accept(queue, xml);
			}
			xml.writeEndElement();
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.flush();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				// Errors from stopping are dropped, so the executors still shut down and any
				// exception from the export is the one thrown.
				paging.stop();
			}
			catch (Exception ignore)
			{
			}
			executor.shutdown();
			scheduledExecutor.shutdown();
		}
	}

	/**
	 * Starts the journal, loads its committed records and stops it again; the prepared-transaction
	 * list is discarded.
	 */
	private static List<RecordInfo> load(Journal journal) throws Exception
	{
		List<RecordInfo> records = new ArrayList<>();
		journal.start();
		journal.load(records, new ArrayList<>(), null, false);
		journal.stop();
		return records;
	}

	private void readBindings(Journal journal) throws Exception
	{
		for (RecordInfo info : load(journal))
		{
			// Only queue and address binding records are kept; other record types in the bindings
			// journal are ignored.
			if (info.getUserRecordType() == JournalRecordIds.QUEUE_BINDING_RECORD)
			{
				PersistentQueueBindingEncoding binding =
					(PersistentQueueBindingEncoding)DescribeJournal.newObjectEncoding(info, null);
				queueBindings.put(binding.getId(), binding);
			}
			else if (info.getUserRecordType() == JournalRecordIds.ADDRESS_BINDING_RECORD)
			{
				PersistentAddressBindingEncoding binding =
					(PersistentAddressBindingEncoding)DescribeJournal.newObjectEncoding(info, null);
				addressBindings.put(binding.getId(), binding);
			}
		}
	}

	/**
	 * Collects the journal's messages with the queues that still hold them, and the page acks and
	 * transactions
	 */
	private void readMessages(JournalStorageManager storage) throws Exception
	{
		// Acks are held back and applied after the loop, so the result does not depend on where an
		// ack sits relative to its reference in the record list.
		List<RecordInfo> acks = new ArrayList<>();
		for (RecordInfo info : load(storage.getMessageJournal()))
		{
			switch (info.getUserRecordType())
			{
				case JournalRecordIds.ADD_LARGE_MESSAGE:
				case JournalRecordIds.ADD_MESSAGE_PROTOCOL:
					// Keyed by record ID; references and acks are matched to their message by this
					// same ID.
					messages.put(info.id,
						((DescribeJournal.MessageDescribe)DescribeJournal.newObjectEncoding(info, storage)).getMsg());
					break;
				case JournalRecordIds.ADD_REF:
					messageQueues.computeIfAbsent(info.id, id -> new HashSet<>()).add(
						((DescribeJournal.ReferenceDescribe)DescribeJournal.newObjectEncoding(info, storage)).refEncoding.queueID);
					break;
				case JournalRecordIds.ACKNOWLEDGE_REF:
					acks.add(info);
					break;
				case JournalRecordIds.ACKNOWLEDGE_CURSOR:
					CursorAckRecordEncoding cursorAck = new CursorAckRecordEncoding();
					cursorAck.decode(ActiveMQBuffers.wrappedBuffer(info.data));
					// Cursor acks record page positions per queue, which writePagedMessages
					// checks.
					pageAcks.computeIfAbsent(cursorAck.queueID, id -> new HashSet<>()).add(cursorAck.position);
					break;
				case JournalRecordIds.PAGE_TRANSACTION:
					// Both the update record and the original page transaction record yield a
					// transaction ID, and either one marks the transaction as present.
					if (info.isUpdate)
					{
						PageUpdateTXEncoding update = new PageUpdateTXEncoding();
						update.decode(ActiveMQBuffers.wrappedBuffer(info.data));
						pageTransactions.add(update.pageTX);
					}
					else
					{
						PageTransactionInfoImpl transaction = new PageTransactionInfoImpl();
						transaction.decode(ActiveMQBuffers.wrappedBuffer(info.data));
						pageTransactions.add(transaction.getTransactionID());
					}
					break;
				default:
					break;
			}
		}
		for (RecordInfo info : acks)
		{
			// An ack with no recorded reference removes from a throwaway set and changes nothing.
			messageQueues.getOrDefault(info.id, new HashSet<>())
				.remove(((AckDescribe)DescribeJournal.newObjectEncoding(info, storage)).refEncoding.queueID);
		}
	}

	private void writeBindings(XMLStreamWriter xml) throws XMLStreamException
	{
		xml.writeStartElement(XmlDataConstants.BINDINGS_PARENT);
		for (PersistentAddressBindingEncoding binding : addressBindings.values())
		{
			xml.writeEmptyElement(XmlDataConstants.ADDRESS_BINDINGS_CHILD);
			// Routing types are joined with a comma and a space, the separator QueueImporter
			// splits on.
			xml.writeAttribute(ROUTING_TYPES, binding.getRoutingTypes().stream().map(RoutingType::toString)
				.collect(Collectors.joining(", ")));
			xml.writeAttribute(NAME, binding.getName().toString());
			xml.writeAttribute(ID, Long.toString(binding.getId()));
		}
		for (PersistentQueueBindingEncoding binding : queueBindings.values())
		{
			xml.writeEmptyElement(XmlDataConstants.QUEUE_BINDINGS_CHILD);
			xml.writeAttribute(ADDRESS, binding.getAddress().toString());
			// A queue without a filter gets an empty attribute rather than no attribute.
			xml.writeAttribute(FILTER_STRING,
				binding.getFilterString() == null ? "" : binding.getFilterString().toString());
			xml.writeAttribute(NAME, binding.getQueueName().toString());
			xml.writeAttribute(ID, Long.toString(binding.getId()));
			// The binding stores the routing type as a byte, turned back into its name here.
			xml.writeAttribute(ROUTING_TYPE, RoutingType.getType(binding.getRoutingType()).toString());
		}
		xml.writeEndElement();
	}

	/**
	 * Writes the message for the queues whose condition accepts its headers, if any is left
	 */
	private void writeMessage(ICoreMessage message, List<String> queues) throws Exception
	{
		// The header map is built once and tested against each queue's condition from the options.
		Map<String, Object> headers = message.toMap();
		// Removes from the caller's list in place, so the list passed in must be modifiable.
		queues.removeIf(queue -> !options.getQueueCondition(queue).getHeaderCondition().test(headers));
		if (!queues.isEmpty())
		{
			messageExporter.printSingleMessageAsXML(message, queues, false);
		}
	}

	/**
	 * Writes the messages of the page files that a queue has not acknowledged, in committed
	 * transactions only
	 */
	private void writePagedMessages(JournalStorageManager storage, PagingManagerImpl paging) throws Exception
	{
		for (SimpleString storeName : paging.getStoreNames())
		{
			PagingStore store = paging.getPageStore(storeName);
			// Pages are taken as consecutive IDs from the first page, getNumberOfPages of them.
			// Example: first page 4 with 3 pages reads pages 4, 5 and 6.
			long pageId = store.getFirstPage();
			for (long i = 0; i < store.getNumberOfPages(); i++, pageId++)
			{
				Page page = store.newPageObject(pageId);
				// The page is read whole and closed before its messages are walked.
				page.open(false);
				LinkedListIterator<PagedMessage> pageMessages = page.read(storage).iterator();
				page.close(false, false);
				// messageNumber counts every message on the page, skipped ones included, so it
				// stays the message's index in the page, which a cursor ack position refers to.
				for (int messageNumber = 0; pageMessages.hasNext(); messageNumber++)
				{
					PagedMessage message = pageMessages.next();
					// A transaction ID of -1 marks a message outside any transaction. Other
					// messages are written only when their transaction was found in the journal.
					if (message.getTransactionID() != -1 && !pageTransactions.contains(message.getTransactionID()))
					{
						continue;
					}
					message.initMessage(storage);
					PagePosition position = new PagePositionImpl(pageId, messageNumber);
					List<String> queues = new ArrayList<>();
					for (long queueId : message.getQueueIDs())
					{
						// Unlike the journal path, queue IDs without a binding are dropped here,
						// and so are queues whose cursor acked this position.
						if (queueBindings.containsKey(queueId)
							&& !pageAcks.getOrDefault(queueId, Set.of()).contains(position))
						{
							queues.add(queueBindings.get(queueId).getQueueName().toString());
						}
					}
					writeMessage(message.getMessage().toCore(), queues);
				}
			}
		}
	}
}
