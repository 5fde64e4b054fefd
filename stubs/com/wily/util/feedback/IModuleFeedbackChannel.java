/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

	void info(Module module, String message);

	void error(Module module, String message);

	void error(String message);

	void debug(Throwable throwable);
}
