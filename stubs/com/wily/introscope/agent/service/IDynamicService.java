/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IDynamicService {

	int IAgentService_getServiceVersion();

	void IAgentService_startService(IAgent agent, Map parameters) throws Exception;

	void IAgentService_stopService(IAgent agent) throws Exception;
}
