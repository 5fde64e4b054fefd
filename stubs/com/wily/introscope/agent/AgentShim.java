/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent;

/** Gives the agent that the host installed. */
public class AgentShim {

	private static IAgent agent;

	public static void setAgent(IAgent installed) {
		agent = installed;
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		if (agent == null) {
			throw new AgentNotAvailableException("AgentShim:No agent is installed");
		}
		return agent;
	}
}
