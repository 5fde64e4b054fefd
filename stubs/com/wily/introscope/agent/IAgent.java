/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent;

import com.wily.util.feedback.IModuleFeedbackChannel;

public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();
}
