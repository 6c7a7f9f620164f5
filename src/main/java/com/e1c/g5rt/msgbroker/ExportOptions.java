/*
 * Per-queue export settings. A message filter and an XML metadata writer are looked up by queue
 * name. For an unregistered queue, the filter defaults to include-all or exclude-all according to
 * includeAnyQueue, and the writer defaults to one that does nothing.
 */
package com.e1c.g5rt.msgbroker;

import java.util.HashMap;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.xml.stream.XMLStreamWriter;

public final class ExportOptions {
	private static final MessageExportConditions ALWAYS_FALSE = new MessageExportConditions(stringObjectMap -> false);
	private static final MessageExportConditions ALWAYS_TRUE = new MessageExportConditions(stringObjectMap -> true);
	private static final BiConsumer<String, XMLStreamWriter> EMPTY_WRITER = (s, xmlStreamWriter) -> {};

	private final boolean includeAnyQueue;
	private HashMap<String, MessageExportConditions> queuesMessagesInclude = new HashMap<>();
	private HashMap<String, BiConsumer<String, XMLStreamWriter>> queueMetadataWriters = new HashMap<>();

	public ExportOptions(boolean includeAnyQueue) {
		this.includeAnyQueue = includeAnyQueue;
	}

	public void addQueueCondition(String queue, MessageExportConditions conditions) {
		queuesMessagesInclude.put(queue, conditions);
	}

	public MessageExportConditions getQueueCondition(String queue) {
		// Example: with includeAnyQueue false and no entry for "q", the result is ALWAYS_FALSE,
		// whose predicate rejects every header map. Registering null for a queue has the same
		// effect as not registering it.
		MessageExportConditions always = includeAnyQueue ? ALWAYS_TRUE : ALWAYS_FALSE;
		return queuesMessagesInclude.get(queue) == null ? always : queuesMessagesInclude.get(queue);
	}

	public void addQueueMetadataWriter(String queue, BiConsumer<String, XMLStreamWriter> metadataWriter) {
		queueMetadataWriters.put(queue, metadataWriter);
	}

	public BiConsumer<String, XMLStreamWriter> getQueueMetadataWriter(String queue) {
		return queueMetadataWriters.get(queue) == null ? EMPTY_WRITER : queueMetadataWriters.get(queue);
	}

	/**
	 * Returns the map's live key view, so later additions appear in it.
	 */
	public Set<String> getQueueMetadataWriterNames() {
		return queueMetadataWriters.keySet();
	}
}
