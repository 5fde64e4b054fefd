/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

/** The traced call's object and parameters, and a small map for the formatter's cache. */
public class InvocationData {

	private final Object invocationObject;
	private final Object[] parameters;
	private final Map<Object, Object> values = new HashMap<Object, Object>();

	public InvocationData(Object invocationObject, Object... parameters) {
		this.invocationObject = invocationObject;
		this.parameters = parameters;
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public Object getInvocationParameterAsObject(int index) {
		return parameters[index];
	}

	public Object get(Object key) {
		return values.get(key);
	}

	public void put(Object key, Object value) {
		values.put(key, value);
	}
}
