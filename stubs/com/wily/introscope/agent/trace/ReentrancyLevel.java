/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.trace;

public class ReentrancyLevel {

	public static final ReentrancyLevel kNone = new ReentrancyLevel();
}
