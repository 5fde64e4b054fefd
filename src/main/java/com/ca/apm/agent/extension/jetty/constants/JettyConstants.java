/*
 * Shared string keys used by the Jetty tracers and name formatter, such as the correlation header
 * name and the exchange property for request send time.
 */
package com.ca.apm.agent.extension.jetty.constants;

public class JettyConstants {

	public final static String CORID = "CorID";

	public final static String DEFAULT = "Default";

	public final static String JETTY_REQUEST_SENT_TIME = "RequestSentTime";

	public final static String JETTY_SERVER = "JettyServer";

	// Other Constants
	public final static String GET_STRING_FIELD = "getStringField";

	public final static String GET_REQUEST_URI = "getRequestURI";

	/**
	 * Throws so that the class is never instantiated, not even through reflection.
	 */
	private JettyConstants() {
		throw new IllegalStateException("Constants class");
	}

}
