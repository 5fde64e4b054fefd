/*
 * Builds metric names for Jetty traces by filling placeholders in a name template from the traced
 * invocation. INameFormatter_format copies the template into a per-thread StringBuilder. Each of
 * the four placeholders that appears is then replaced with a value read reflectively from the
 * invocation object or its first argument: the client request URI, Sync or Async from the
 * connection class name, the server connection's _uri field, or the URI of the enclosing exchange.
 * Looking up the request URL also stamps the exchange with a send time and an outgoing correlation
 * id. JettyClientResponseTracer later reads that send time back. Each lookup falls back to a
 * default string when it fails.
 */
package com.ca.apm.agent.extension.jetty.formatter;

import com.ca.apm.agent.extension.jetty.constants.JettyConstants;
import com.ca.apm.agent.extension.jetty.util.ExchangeHelper;
import com.ca.apm.agent.extension.jetty.util.JettyUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;

public class JettyNameFormatter implements INameFormatter {
	/*
	 * Placeholders used to form the name of the leaf node
	 */

	private static final String[] PLACEHOLDERS = { "{RequestUrl}", "{Synch-Asynch}", "{ServerUrl}", "{ResponseUrl}" };
	/**
	 * Indices into PLACEHOLDERS. The switch in INameFormatter_format relies on them matching the
	 * array order.
	 */
	private static final int PLACEHOLDER_REQUEST_URL_NAME = 0;
	private static final int PLACEHOLDER_SYNC_ASYNC = 1;
	private static final int PLACEHOLDER_SERVER_URL_NAME = 2;
	private static final int PLACEHOLDER_RESPONSE_URL_NAME = 3;

	/**
	 * Compared by exact class name in getJettyServerRequestProcessingType, so a subclass of either
	 * class gets neither label.
	 */
	private static final String ASYNCCLASS = "org.eclipse.jetty.server.AsyncHttpConnection";
	private static final String SYNCCLASS = "org.eclipse.jetty.server.BlockingHttpConnection";

	private static final String GET_URI = "getURI";
	private static final String URI_FIELD = "_uri";

	public JettyNameFormatter(IAgent agent) {
	}

	/**
	 * Gives one builder per thread, reused across format calls on that thread. unload removes only
	 * the calling thread's builder.
	 */
	private static ThreadLocal<StringBuilder> nameFormatterBuilder = JettyUtils.getNameFormatterBuilder();

	public void unload() {

		nameFormatterBuilder.remove();
	}

	/**
	 * Returns null when name is null or any step throws. Otherwise it returns the template with
	 * each placeholder that was found replaced. Example: "Jetty|{Synch-Asynch}" on an
	 * AsyncHttpConnection gives "Jetty|Async".
	 */
	public String INameFormatter_format(String name, InvocationData data) {

		String result = null;

		if (name != null) {
			try {
				StringBuilder metricBldr = nameFormatterBuilder.get();
				// Overwrites whatever the previous call on this thread left in the builder.
				metricBldr.replace(0, metricBldr.length(), name);

				for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
					// A lookup runs only when its placeholder appears. A template without
					// {RequestUrl} therefore never stamps the exchange with a send time or
					// correlation id.
					int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
					if (index >= 0) {
						switch (placeholder) {

						case PLACEHOLDER_REQUEST_URL_NAME:
							String destination = getJettyRequestUrl(data);
							metricBldr = JettyUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], destination);
							break;

						case PLACEHOLDER_SYNC_ASYNC:
							String syncAsync = getJettyServerRequestProcessingType(data);
							metricBldr = JettyUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], syncAsync);
							break;

						case PLACEHOLDER_SERVER_URL_NAME:
							String serverUrl = getJettyServerUrl(data);
							metricBldr = JettyUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], serverUrl);
							break;

						case PLACEHOLDER_RESPONSE_URL_NAME:
							String responseUri = getResponseUrl(data);
							metricBldr = JettyUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], responseUri);
							break;

						default:
							break;
						}

					}
				}

				result = metricBldr.toString();
			} catch (Exception ex) {
				JettyUtils.getLogger().error(JettyUtils.getModule(),
						"JettyNameFormatter:Error in formatting the Jetty Url" + ex.getMessage());
				JettyUtils.getLogger().debug(ex);
			}

		}
		return result;
	}

	/*
	 * Get the URI from the Invocation Object
	 */

	private String getResponseUrl(InvocationData data) {
		// Stays "Default" if the enclosing object or its URI is missing, or if reflection fails.
		String responseUrl = JettyConstants.DEFAULT;
		try {
			// this$0 is the synthetic field holding an inner-class instance's enclosing object.
			// That object's getURI supplies the URL.
			Object httpExchangeListener = ReflectionUtils.getFieldValueOfObject(
					data.getInvocationObject().getClass(), data.getInvocationObject(), "this$0");
			if (httpExchangeListener != null) {
				Object urlObject = ReflectionUtils.invokeMethodOnObject(httpExchangeListener, GET_URI, new Class[0],
						new Object[0]);
				if (urlObject != null) {
					responseUrl = JettyUtils.formatToBeResourceSafe(urlObject.toString());
				}
			}
		} catch (Exception e) {
			JettyUtils.getLogger().error(JettyUtils.getModule(),
					"JettyNameFormatter:Error getting getResponseUrl: " + e.getMessage());
			JettyUtils.getLogger().debug(e);
		}

		return responseUrl;

	}

	/*
	 * Get the JettyRequest Url
	 */
	private String getJettyRequestUrl(InvocationData data) {
		String destination = JettyConstants.DEFAULT;
		try {
			// The first argument is treated as the client exchange.
			Object exchangeObject = data.getInvocationParameterAsObject(0);
			// Both stamps run before the cache check. The send time and correlation id are
			// refreshed on every call, even when the URL comes from the cache.
			ExchangeHelper.storeTimeInExchange(exchangeObject, JettyConstants.JETTY_REQUEST_SENT_TIME,
					System.currentTimeMillis());
			ExchangeHelper.setExchangeCorrId(exchangeObject, JettyConstants.CORID,
					new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());

			// The URL is kept in the InvocationData under the placeholder text, so later calls
			// with the same data skip getRequestURI.
			Object destinationCached = data.get(PLACEHOLDERS[PLACEHOLDER_REQUEST_URL_NAME]);
			if (destinationCached == null) {
				destination = (String) ReflectionUtils.invokeMethodOnObject(exchangeObject, JettyConstants.GET_REQUEST_URI,
						new Class[0], new Object[0]);

				// A null result is not cached and is returned as is.
				if (destination != null) {
					data.put(PLACEHOLDERS[PLACEHOLDER_REQUEST_URL_NAME], destination);
				}
			} else {
				destination = (String) destinationCached;
			}
		} catch (Exception e) {
			JettyUtils.getLogger().error(JettyUtils.getModule(),
					"JettyNameFormatter:Error getting the Jetty Request Url " + e.getMessage());
			JettyUtils.getLogger().debug(e);
		}
		return destination;

	}

	/*
	 * Checks if server is SyncAsync.
	 */
	private String getJettyServerRequestProcessingType(InvocationData data) {
		// Lower-case "default" here and in getJettyServerUrl, unlike the JettyConstants.DEFAULT
		// used by the other two lookups.
		String syncAsync = "default";
		try {
			Object httpConnection = data.getInvocationObject();
			if ((httpConnection != null) && httpConnection.getClass().getName().equals(ASYNCCLASS)) {
				syncAsync = "Async";
			} else if ((httpConnection != null) && httpConnection.getClass().getName().equals(SYNCCLASS)) {
				syncAsync = "Sync";
			}

		} catch (Exception e) {
			JettyUtils.getLogger().error(JettyUtils.getModule(),
					"JettyNameFormatter:Error getting JettyServerRequestProcessingType: " + e.getMessage());
			JettyUtils.getLogger().debug(e);

		}
		return syncAsync;
	}

	/*
	 * Get the Jetty server Url
	 */
	private String getJettyServerUrl(InvocationData data) {
		Object urlObject = null;

		String url = "default";
		try {
			// The field is looked up on the direct superclass of the invocation object's class. A
			// null invocation object throws here and leaves "default".
			urlObject = ReflectionUtils.getFieldValueOfObject(data.getInvocationObject().getClass().getSuperclass(),
					data.getInvocationObject(), URI_FIELD);
			if (urlObject != null) {
				url = JettyUtils.formatToBeResourceSafe(urlObject.toString());
			}
		} catch (Exception e) {
			JettyUtils.getLogger().error(JettyUtils.getModule(),
					"JettyNameFormatter:Error getting JettyServerUrl: " + e.getMessage());
			JettyUtils.getLogger().debug(e);

		}
		return url;
	}

}
