/*
 * Exports queues from one stopped broker and imports them into another, exercising the export
 * options and the import options together. Export filters b1's messages by a header condition and
 * writes a metadata element for b1. Import renames b2 both as a binding and in each message's
 * queue list, and reads the metadata back. The assertions then check which queues exist on the
 * target and which messages they hold.
 */
package com.e1c.g5rt.msgbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLStreamException;

import org.apache.activemq.artemis.api.core.client.ClientConsumer;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class BackupTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportOfStoppedServerImportsIntoAnotherWithConditionsTransformersAndMetadata() throws Exception
	{
		// Source and target get separate folders so that the target's journal starts empty.
		ArtemisEmbeddedServer source = TestServers.start(folder.newFolder().toPath());
		source.getChannelController().createQueue("b1");
		source.getChannelController().createQueue("b2");
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null))
		{
			TestServers.send(session, "b1", Map.of("keep", "yes"), "m1");
			TestServers.send(session, "b1", Map.of("keep", "no"), "m2");
			TestServers.send(session, "b1", Map.of("keep", "yes"), "m3");
			TestServers.send(session, "b2", Map.of(), "n1", "n2");
			// Consuming one message from b2 leaves only n2, so the export must skip acknowledged
			// messages.
			TestServers.receive(session, "b2", 1);
		}
		// The source is stopped before exportData, so the export reads stored data rather than a
		// running broker.
		source.stop();

		ExportOptions exportOptions = new ExportOptions(true);
		// The condition keeps only messages whose "keep" header is "yes", so m2 is left out and m1
		// and m3 remain.
		exportOptions.addQueueCondition("b1", new MessageExportConditions(headers -> "yes".equals(headers.get("keep"))));
		// The writer emits an empty note element with a queue attribute. The import's metadata
		// reader collects that attribute, which is why only "b1" is expected.
		exportOptions.addQueueMetadataWriter("b1", (queue, xml) -> {
			try
			{
				xml.writeEmptyElement("note");
				xml.writeAttribute("queue", queue);
			}
			catch (XMLStreamException e)
			{
				throw new RuntimeException(e);
			}
		});
		StringWriter export = new StringWriter();
		source.exportData(export, exportOptions);

		List<String> metadata = new CopyOnWriteArrayList<>();
		ImportOptions importOptions = new ImportOptions(LoggerFactory.getLogger(BackupTest.class));
		// The binding transformer and the message transformer must rename b2 alike. Otherwise the
		// imported messages would point at a queue that was never created, and b2 would still
		// exist on the target.
		importOptions.setQueueBindingNameTransformer(name -> name.equals("b2") ? "renamed" : name);
		importOptions.setMessageTransformer((queues, properties) -> {
			queues.replaceAll(name -> name.equals("b2") ? "renamed" : name);
			return true;
		});
		importOptions.setMetadataReader(reader -> metadata.add(reader.getAttributeValue(null, "queue")));
		ArtemisEmbeddedServer target = TestServers.start(folder.newFolder().toPath());
		target.importData(new ByteArrayInputStream(export.toString().getBytes(StandardCharsets.UTF_8)),
			importOptions);

		assertEquals(List.of("b1"), metadata);
		assertNull(target.locateQueue("b2"));
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null);
			ClientConsumer consumer = session.createConsumer("b1"))
		{
			List<String> received = new ArrayList<>();
			// The loop drains b1 until a one-second receive timeout returns null, so any extra
			// message would show up in the list.
			for (ClientMessage message; (message = consumer.receive(1000)) != null;)
			{
				received.add(message.getBodyBuffer().readString() + " " + message.getStringProperty("keep"));
			}
			assertEquals(List.of("m1 yes", "m3 yes"), received);
			assertEquals(List.of("n2"), TestServers.receive(session, "renamed", 2));
		}
		target.stop();
	}
}
