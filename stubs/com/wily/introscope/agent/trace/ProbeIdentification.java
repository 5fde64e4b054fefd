/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.trace;

/** The traced method's probe: the metric name that its directive gives. */
public class ProbeIdentification {

	private final String metricName;

	public ProbeIdentification(String metricName) {
		this.metricName = metricName;
	}

	public String getMetricName() {
		return metricName;
	}
}
