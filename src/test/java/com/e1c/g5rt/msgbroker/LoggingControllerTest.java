/*
 * Checks that the logging controller writes connection and message events to the logger named in
 * the broker config, once those switches are on. Events are captured by attaching a logback list
 * appender to that logger before the broker starts. After stop, the test checks the formatted
 * lines for the custom property map and for names passed through the transformer. Session and
 * consumer events were not switched on, so no such lines may appear.
 */
package com.e1c.g5rt.msgbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class LoggingControllerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void switchedOnEventsAreLoggedWithPropertiesAndTransformedNames() throws Exception
	{
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		// The cast needs logback to be the SLF4J binding. Level INFO makes sure that the broker's
		// event lines pass the logger's level check.
		Logger logger = (Logger)LoggerFactory.getLogger("broker.events");
		logger.addAppender(appender);
		logger.setLevel(Level.INFO);
		ArtemisEmbeddedServer server = TestServers.start(TestServers.config(folder.getRoot().toPath(), 0,
			"broker.events"), new EverythingAllowedWithoutCheck(), message -> {});
		ILoggingController logging = server.getLoggingControl();
		// The switches are mutable holders exposed by the controller and are set before any
		// traffic, so that every event of the session is logged.
		logging.isLogConnectionEvents().set(true);
		logging.isLogMessageEvents().set(true);
		logging.setCustomMessageProperties(List.of("tag"));
		logging.setNameTransformer(name -> "x-" + name);
		server.getChannelController().createQueue("logq");
		try (ClientSession session = TestServers.session(TestServers.IN_MEMORY_URL, null))
		{
			TestServers.send(session, "logq", Map.of("tag", "blue"), "a", "b");
			TestServers.receive(session, "logq", 2);
		}
		server.stop();
		// The appender is detached after stop so that only this broker's events end up in the
		// list.
		logger.detachAppender(appender);

		List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage)
			.collect(Collectors.toList());
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("Connection created")));
		// Each of the two sends must be logged once with the transformed address "x-logq" and only
		// the requested "tag" property, printed as {tag=blue}.
		assertEquals(2, lines.stream().filter(line -> line.startsWith("Message sent")
			&& line.contains("address=x-logq") && line.contains("{tag=blue}")).count());
		assertEquals(2, lines.stream().filter(line -> line.startsWith("Message delivered")
			&& line.contains("queue=x-logq")).count());
		assertTrue(lines.stream().noneMatch(line -> line.startsWith("Session") || line.startsWith("Consumer")));
	}
}
