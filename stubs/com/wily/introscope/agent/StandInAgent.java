/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/** The agent, whose feedback channel prints each message with its level and module. */
public class StandInAgent implements IAgent, IModuleFeedbackChannel {

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return this;
	}

	public void info(Module module, String message) {
		System.out.println("[INFO] [" + module + "] " + message);
	}

	public void error(Module module, String message) {
		System.out.println("[ERROR] [" + module + "] " + message);
	}

	public void error(String message) {
		System.out.println("[ERROR] " + message);
	}

	public void debug(Throwable throwable) {
		System.out.println("[DEBUG] " + throwable);
	}
}
