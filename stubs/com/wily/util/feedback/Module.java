/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.util.feedback;

public class Module {

	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
