package com.ca.apm.agent.extension.jetty;

import com.ca.apm.agent.extension.jetty.constants.JettyConstants;
import com.ca.apm.agent.extension.jetty.correlation.JettyHttpInboundCorrelationTracer;
import com.ca.apm.agent.extension.jetty.formatter.JettyNameFormatter;
import com.ca.apm.agent.extension.jetty.service.JettyAgentService;
import com.ca.apm.agent.extension.jetty.tracer.JettyClientResponseTracer;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.Address;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The start: does the agent's part, and no more, over a real Jetty 8.1 server and client on 127.0.0.1. Where the
 * agent would trace a method that jetty.pbd names, it hands the extension's classes what the agent would.
 */
public class JettyExtensionExample {

	/**
	 * Metric names as the probes give them; the formatter fills each braced token, so a send to
	 * /outbound named from CLIENT_METRIC becomes Jetty|Client|/outbound, as the tests check.
	 */
	static final String CORRELATION_METRIC = "Jetty|Server|Correlation";
	static final String CLIENT_METRIC = "Jetty|Client|{RequestUrl}";
	static final String RESPONSE_METRIC = "Jetty|Client|{ResponseUrl}";
	static final String SERVER_METRIC = "Jetty|Server|{Synch-Asynch}|{ServerUrl}";

	final StandInAgent agent = new StandInAgent();
	final Server server = new Server();
	final HttpClient client = new HttpClient();
	/**
	 * Index 0 holds the select-channel connector's port and index 1 the socket connector's;
	 * start() fills both.
	 */
	final int[] ports = new int[2];
	JettyAgentService service;
	JettyNameFormatter formatter;
	JettyHttpInboundCorrelationTracer inboundTracer;
	JettyClientResponseTracer responseTracer;

	/**
	 * Each path goes out as one traced exchange; the server metric, the sent and continued ids,
	 * and then every recorded metric are printed.
	 */
	public static void main(String[] args) throws Exception {
		JettyExtensionExample example = new JettyExtensionExample();
		example.start();
		try {
			String[] paths = args.length > 0 ? args : new String[] { "/orders", "/a:b" };
			for (int i = 0; i < paths.length; i++) {
				// i % 2 alternates the connectors: path 0 goes to ports[0], path 1 to ports[1],
				// path 2 back to ports[0].
				TracedExchange exchange = example.send(paths[i], example.ports[i % 2]);
				System.out.println(exchange.clientMetric + "  CorID sent: " + exchange.sentCorId() + "  continued: "
						+ exchange.serverReply()[1] + "  " + exchange.serverReply()[0]);
			}
			for (Map.Entry<String, Long> metric : example.responseTracer.getDataAccumulatorFactory().getValues()
					.entrySet()) {
				System.out.println(metric.getKey() + " = " + metric.getValue());
			}
		} finally {
			// Runs even when a send throws, so the client, server and service are always shut
			// down.
			example.stop();
		}
	}

	void start() throws Exception {
		// Installed before any extension object is built, since JettyUtils.getLogger() gives null
		// while no agent is installed (the test checks this).
		AgentShim.setAgent(agent);
		service = new JettyAgentService();
		service.IAgentService_startService(agent, new HashMap<String, String>());
		formatter = new JettyNameFormatter(agent);
		// No parameters, so this tracer gets no name formatter and keeps CORRELATION_METRIC as it
		// is.
		inboundTracer = new JettyHttpInboundCorrelationTracer(agent, new AttributeListing(),
				new ProbeIdentification(CORRELATION_METRIC), null);
		AttributeListing parameters = new AttributeListing();
		// This property makes the tracer factory build a JettyNameFormatter by reflection, passing
		// it the agent, so RESPONSE_METRIC's {ResponseUrl} gets filled.
		parameters.setProperty("nameformatter", JettyNameFormatter.class.getName());
		responseTracer = new JettyClientResponseTracer(agent, parameters, new ProbeIdentification(RESPONSE_METRIC),
				null);

		// The order matters: ports[0] comes from the select-channel connector (named Async by the
		// formatter) and ports[1] from the socket connector (named Sync).
		Connector[] connectors = { new SelectChannelConnector(), new SocketConnector() };
		for (Connector connector : connectors) {
			connector.setHost("127.0.0.1");
		}
		server.setConnectors(connectors);
		ServletHandler handler = new ServletHandler();
		handler.addServletWithMapping(new TracedServletHolder(), "/*");
		server.setHandler(handler);
		server.start();
		// Read only after server.start() has opened the connectors.
		for (int i = 0; i < ports.length; i++) {
			ports[i] = connectors[i].getLocalPort();
		}
		client.start();
	}

	/**
	 * Shuts down in the reverse order of start().
	 */
	void stop() throws Exception {
		client.stop();
		server.stop();
		service.IAgentService_stopService(agent);
	}

	/** Sends one exchange as a traced HttpClient.send(HttpExchange), and waits for its response. */
	TracedExchange send(String path, int port) throws Exception {
		TracedExchange exchange = new TracedExchange(path, port);
		// The formatter runs before client.send(), so anything it adds to the exchange goes out
		// with the request; the tests read a sent time and a CorID from its request fields.
		exchange.clientMetric = formatter.INameFormatter_format(CLIENT_METRIC, new InvocationData(client, exchange));
		try {
			client.send(exchange);
		} finally {
			// Ends this thread's transaction, as the agent does when the traced send returns.
			CorrelationId.endTransaction();
		}
		// The response is handled on the client's threads, so this blocks until the exchange
		// completes.
		exchange.waitForDone();
		return exchange;
	}

	class TracedExchange extends ContentExchange {
		String clientMetric;

		TracedExchange(String path, int port) {
			// true keeps the response headers.
			super(true);
			setAddress(new Address("127.0.0.1", port));
			setRequestURI(path);
		}

		/** Traced as HttpExchange$Listener.onResponseComplete(), whose object is the exchange's listener. */
		@Override
		protected void onResponseComplete() throws IOException {
			// startTrace comes before the method's own body, as it would under the agent.
			responseTracer.ITracer_startTrace(0, new InvocationData(getEventListener()));
			super.onResponseComplete();
		}

		String sentCorId() {
			return getRequestFields().getStringField(JettyConstants.CORID);
		}

		/** The server's metric name and the correlation id its thread continued. */
		String[] serverReply() throws IOException {
			// [0] is the server's metric name and [1] its correlation id, in the order
			// NamingServlet writes them.
			return getResponseContent().split("\n");
		}
	}

	/** Traced as ServletHolder.handle(Request, ServletRequest, ServletResponse). */
	class TracedServletHolder extends ServletHolder {

		TracedServletHolder() {
			super(new NamingServlet());
		}

		@Override
		public void handle(Request baseRequest, ServletRequest request, ServletResponse response)
				throws ServletException, IOException {
			// The parameters keep ServletHolder.handle's order, so the tracer can read them by
			// index.
			InvocationData data = new InvocationData(this, baseRequest, request, response);
			inboundTracer.ITracer_startTrace(0, data);
			try {
				super.handle(baseRequest, request, response);
			} finally {
				inboundTracer.ITracer_finishTrace(0, data);
				// Clears the correlation id the inbound tracer may have continued on this pooled
				// server thread; otherwise a later request carrying an empty CorID could pick it
				// up, which the empty-CorID test rules out.
				CorrelationId.endTransaction();
			}
		}
	}

	/** Answers with the name of the traced AbstractHttpConnection.handleRequest() and its thread's correlation id. */
	class NamingServlet extends HttpServlet {

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The connection that is handling this request on the current thread is the traced
			// object, as in AbstractHttpConnection.handleRequest().
			String serverMetric = formatter.INameFormatter_format(SERVER_METRIC,
					new InvocationData(AbstractHttpConnection.getCurrentConnection()));
			// new CorrelationId() takes this thread's id: the caller's id if the inbound tracer
			// continued it, or else a new one.
			response.getWriter().print(
					serverMetric + "\n" + new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());
		}
	}
}
