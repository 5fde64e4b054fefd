/*
 * Registers the Jetty extension as an agent dynamic service. It reports service version 2, logs
 * one info message on start and does nothing on stop.
 */
package com.ca.apm.agent.extension.jetty.service;

import com.ca.apm.agent.extension.jetty.util.JettyUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

public class JettyAgentService implements IDynamicService {
	/**
	 * Taken once, when the class loads.
	 */
	private static IModuleFeedbackChannel logger = JettyUtils.getLogger();

	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map map) throws Exception {

		logger.info(JettyUtils.getModule(), "JettyAgentService:Starting Jetty Extension");

	}

	public void IAgentService_stopService(IAgent agent) throws Exception {

	}

}
