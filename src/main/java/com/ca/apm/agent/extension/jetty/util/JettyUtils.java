/*
 * Static helpers for the Jetty extension: they fetch the agent's feedback channel for logging
 * under the "jetty" module, build per-thread StringBuilder holders, replace substrings in place in
 * a StringBuilder, and swap ':' and '|' in resource names for '_'.
 */
package com.ca.apm.agent.extension.jetty.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public class JettyUtils {

	private JettyUtils() {
		throw new IllegalStateException("Utility class");
	}

	private static IModuleFeedbackChannel jettyLogger = null;
	private static final Module MODULE_NAME = new Module("jetty");
	protected static final char[] kIllegalResourceChars = { ':', '|' };

	/**
	 * To get agent log module
	 * 
	 * @return Module
	 */
	public static Module getModule() {
		return MODULE_NAME;
	}

	/**
	 * Get agent logger
	 * 
	 * @return IModuleFeedbackChannel
	 */
	public static IModuleFeedbackChannel getLogger() {
		try {
			// The channel is fetched again on every call, and on AgentNotAvailableException the
			// last cached channel is returned, or null if none was ever fetched.
			jettyLogger = AgentShim.getAgent().IAgent_getModuleFeedback();

		} catch (AgentNotAvailableException e) {
			if (jettyLogger != null)
				jettyLogger.error("Failed to get agent in JettyUtils");
		}
		return jettyLogger;
	}


	public static ThreadLocal<StringBuilder> getNameFormatterBuilder() {
		// Each call creates a new ThreadLocal, so callers must keep the returned instance to reuse
		// per-thread builders.
		return new ThreadLocal<StringBuilder>() {

			@Override
			protected StringBuilder initialValue() {
				return new StringBuilder();
			}

		};

	}

	public static StringBuilder replaceAll(StringBuilder builder, String from, String to) {
		if (builder == null || to == null) {
			return builder;
		}
		int index = builder.indexOf(from);
		while (index != -1) {
			builder.replace(index, index + from.length(), to);
			// Skipping past the inserted text stops matches inside it, so replacing "a" with "aa"
			// in "a" gives "aa" and ends.
			index += to.length(); // Move to the end of the replacement
			index = builder.indexOf(from, index);
		}
		return builder;
	}

	/**
	 * Replaces characters not allowed in resource names with '_'.
	 * 
	 * @param url
	 * @return the resource-safe string
	 */
	public static String formatToBeResourceSafe(String url) {
		return StringUtils.replaceIllegalChars(url, kIllegalResourceChars, '_');
	}

}
