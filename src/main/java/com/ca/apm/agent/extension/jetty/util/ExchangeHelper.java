package com.ca.apm.agent.extension.jetty.util;

import com.ca.apm.agent.extension.jetty.constants.JettyConstants;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;

public class ExchangeHelper {

	private static final String GET_REQUEST_FIELDS = "getRequestFields";

	private static final String ADD_REQUEST_HEADER = "addRequestHeader";

	protected static final Module kModule = JettyUtils.getModule();

	private ExchangeHelper() {
		// Throwing here also blocks creating an instance through reflection.
		throw new IllegalStateException("Exchange Helper class");
	}

	/**
	 * Reads a request header value from the exchange's request fields.
	 * @param exchangeObject - the exchange
	 * @param wilyTimeHeader - the header name
	 * @return returns the exchange header
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static String getHTTPExchangeProperty(Object exchangeObject, String wilyTimeHeader)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// The exchange is handled only by reflection, so no compile-time link to its class is
		// needed; its request fields are fetched first, then the header is read from them by name.
		Object requestFields = ReflectionUtils.invokeMethodOnObject(exchangeObject, GET_REQUEST_FIELDS,
				new Class[] {}, new Object[] {});
		// A non-String result throws ClassCastException here.
		return (String) ReflectionUtils.invokeMethodOnObject(requestFields, JettyConstants.GET_STRING_FIELD,
				new Class[] { String.class }, new Object[] { wilyTimeHeader });
	}

	/**
	 * Adds the given time as a request header on the exchange.
	 * @param exchangeObject
	 * @param wilyTimeHeader
	 * @param currentTimeMillis
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static void storeTimeInExchange(Object exchangeObject, String wilyTimeHeader, long currentTimeMillis)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// Header values are strings, so the time goes in as decimal text, e.g. 1500 becomes
		// "1500".
		ReflectionUtils.invokeMethodOnObject(exchangeObject, ADD_REQUEST_HEADER,
				new Class[] { String.class, String.class }, new Object[] { wilyTimeHeader,
						Long.toString(currentTimeMillis) });
	}

	/**
	 * Adds the correlation id as a request header; failures are logged.
	 * @param exchangeObject
	 * @param corrIdHeaderName
	 * @param corrId
	 */
	public static void setExchangeCorrId(Object exchangeObject, String corrIdHeaderName, String corrId) {
		// Unlike the other methods, this one logs every failure and does not pass it on.
		try {
			ReflectionUtils.invokeMethodOnObject(exchangeObject, ADD_REQUEST_HEADER,
					new Class[] { String.class, String.class }, new Object[] { corrIdHeaderName, corrId });
		} catch (Exception e) {
			JettyUtils.getLogger().error(JettyUtils.getModule(), "ExchangeHelper:Error in Setting corrleation Id in object");
			JettyUtils.getLogger().debug(e);
		}
	}
}
