/*
 * Checks the extension's behaviour through one shared JettyExtensionExample, which is started once
 * before all tests and stopped after them. Tests read the exchanges that come back, the reply body
 * the servlet writes, and the response tracer's accumulator. The accumulator keeps values across
 * tests, so each test sends its own paths to keep its metric names apart. The extension's log is
 * checked by capturing System.out, where StandInAgent prints each message.
 */
package com.ca.apm.agent.extension.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.jetty.JettyExtensionExample.TracedExchange;
import com.ca.apm.agent.extension.jetty.constants.JettyConstants;
import com.ca.apm.agent.extension.jetty.util.JettyUtils;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.trace.InvocationData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The extension's jobs, joined as the start joins them, on a real Jetty 8.1 server and client. */
public class JettyExtensionTest {

	/**
	 * Shared by every test, so recorded metrics and the installed agent carry over from one test
	 * to the next.
	 */
	private static final JettyExtensionExample example = new JettyExtensionExample();

	@BeforeClass
	public static void start() throws Exception {
		example.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		example.stop();
	}

	private static String printed(Callable<?> call) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Auto-flushing so that every line the agent prints reaches the buffer; the finally block
		// restores the console even when the call throws.
		System.setOut(new PrintStream(out, true));
		try {
			call.call();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	private Map<String, Long> recorded() {
		// getValues() builds a new map on each call, so an earlier result works as a snapshot to
		// compare with a later one.
		return example.responseTracer.getDataAccumulatorFactory().getValues();
	}

	@Test
	public void startLogsOnTheAgentsChannel() throws Exception {
		assertTrue(printed(() -> {
			// Starting the service a second time, with null parameters, must still log its start.
			example.service.IAgentService_startService(example.agent, null);
			return null;
		}).contains("[INFO] [jetty] JettyAgentService:Starting Jetty Extension"));

		Field logger = JettyUtils.class.getDeclaredField("jettyLogger");
		logger.setAccessible(true);
		// Clears the cached static logger so that getLogger() has to look the agent up again, and
		// finds none.
		logger.set(null, null);
		AgentShim.setAgent(null);
		try {
			assertNull(JettyUtils.getLogger());
		} finally {
			// Puts the agent back for the tests that follow.
			AgentShim.setAgent(example.agent);
		}
	}

	@Test
	public void serverContinuesTheCallersCorIdAndNoneForAnEmptyOne() throws Exception {
		TracedExchange carried = example.send("/carried", example.ports[0]);
		assertEquals(carried.sentCorId(), carried.serverReply()[1]);

		TracedExchange empty = example.new TracedExchange("/empty", example.ports[0]);
		// The header is set directly and the exchange skips the formatter, so the server sees an
		// empty CorID and must start a new id that is not empty and not the carried one.
		empty.setRequestHeader(JettyConstants.CORID, "");
		example.client.send(empty);
		empty.waitForDone();
		String fresh = empty.serverReply()[1];
		assertFalse(fresh.isEmpty() || fresh.equals(carried.sentCorId()));
	}

	@Test
	public void clientRequestIsNamedAndCarriesItsSentTimeAndCorId() throws Exception {
		long before = System.currentTimeMillis();
		TracedExchange exchange = example.send("/outbound", example.ports[1]);
		assertEquals("Jetty|Client|/outbound", exchange.clientMetric);
		long sent = Long.parseLong(exchange.getRequestFields().getStringField(JettyConstants.JETTY_REQUEST_SENT_TIME));
		// The sent time is in epoch milliseconds, taken between the two clock reads around send().
		assertTrue(before <= sent && sent <= System.currentTimeMillis());
		assertNotNull(exchange.sentCorId());
	}

	@Test
	public void clientResponseRecordsOneResponseAndItsProcessingTime() throws Exception {
		long start = System.currentTimeMillis();
		// The colon in /m:x becomes an underscore in the metric name, and this path is sent only
		// once in the class, so its count is exactly 1.
		example.send("/m:x", example.ports[0]);
		long elapsed = System.currentTimeMillis() - start;
		assertEquals(Long.valueOf(1), recorded().get("Jetty|Client|/m_x:Responses Per Interval"));
		long time = recorded().get("Jetty|Client|/m_x:Average Processing Time (ms)");
		assertTrue(0 <= time && time <= elapsed);

		// Sent without the formatter, so no sent time goes out: the response is counted, but no
		// average is ever requested for its name.
		TracedExchange untimed = example.new TracedExchange("/untimed", example.ports[0]);
		example.client.send(untimed);
		untimed.waitForDone();
		assertEquals(Long.valueOf(1), recorded().get("Jetty|Client|/untimed:Responses Per Interval"));
		assertNull(recorded().get("Jetty|Client|/untimed:Average Processing Time (ms)"));
	}

	@Test
	public void serverIsNamedByItsConnectionWithAResourceSafeUri() throws Exception {
		// ports[0] is the select-channel connector (Async); ':' and '|' in the path each become
		// '_'.
		assertEquals("Jetty|Server|Async|/a_b_c", example.send("/a:b|c", example.ports[0]).serverReply()[0]);
		assertEquals("Jetty|Server|Sync|/s", example.send("/s", example.ports[1]).serverReply()[0]);
	}

	/**
	 * The timeout stops a loop that would rescan inserted text: replacing "x" with "xx" must turn
	 * "x-x" into "xx-xx" and then stop.
	 */
	@Test(timeout = 5000)
	public void replaceAllReplacesEachOccurrenceOnceAndSkipsANullReplacement() {
		assertEquals("xx-xx", JettyUtils.replaceAll(new StringBuilder("x-x"), "x", "xx").toString());
		assertEquals("x-x", JettyUtils.replaceAll(new StringBuilder("x-x"), "x", null).toString());
	}

	@Test
	public void formatterGivesNoNameForNoneAndAPlainNameAsItIs() {
		// A null name gives null even with null data, and a name without braced tokens comes back
		// unchanged.
		assertNull(example.formatter.INameFormatter_format(null, null));
		assertEquals("Jetty|Plain", example.formatter.INameFormatter_format("Jetty|Plain", null));
	}

	@Test
	public void objectsWithoutTheFieldsReadAreLoggedAndRecordNothing() throws Exception {
		// Neither object has the Jetty fields or methods that the tracers and formatter read.
		InvocationData plain = new InvocationData(new Object(), new Object());
		Map<String, Long> before = recorded();
		// An array carries the name out of the lambda, which can only capture effectively final
		// locals.
		String[] name = new String[1];
		String log = printed(() -> {
			example.responseTracer.ITracer_startTrace(0, plain);
			example.inboundTracer.ITracer_startTrace(0, plain);
			return name[0] = example.formatter.INameFormatter_format("{RequestUrl}|{ServerUrl}|{ResponseUrl}", plain);
		});
		// Each token falls back to a default; {ServerUrl}'s default is lower case.
		assertEquals("Default|default|Default", name[0]);
		assertEquals(before, recorded());
		for (String error : new String[] { "JettyClientResponseTracer:Error", "HTTPInboundCorrelationTracer:Error",
				"Jetty Request Url", "JettyServerUrl", "getResponseUrl" }) {
			// The fragment is the assertion message, so a failure names the log line that is
			// missing.
			assertTrue(error, log.contains(error));
		}
	}
}
