/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.trace;

public interface INameFormatter {

	String INameFormatter_format(String name, InvocationData data);
}
