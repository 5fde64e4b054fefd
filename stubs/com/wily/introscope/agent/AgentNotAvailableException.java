/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {

	public AgentNotAvailableException(String message) {
		super(message);
	}
}
