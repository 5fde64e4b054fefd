/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;

/** Keeps what was recorded under each metric name. */
public class DataAccumulatorFactory {

	/** Each name's sum and count of data points; a counter counts no points, its value is its sum. */
	private final Map<String, long[]> sums = new TreeMap<String, long[]>();

	public ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
		final long[] sum = sumOf(name);
		return value -> add(sum, value, 1);
	}

	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
		final long[] sum = sumOf(name);
		return () -> add(sum, 1, 0);
	}

	/** The average of each name's data points, or its count of incidents. */
	public synchronized Map<String, Long> getValues() {
		Map<String, Long> values = new TreeMap<String, Long>();
		for (Map.Entry<String, long[]> sum : sums.entrySet()) {
			values.put(sum.getKey(), sum.getValue()[0] / Math.max(sum.getValue()[1], 1));
		}
		return values;
	}

	private synchronized long[] sumOf(String name) {
		if (!sums.containsKey(name)) {
			sums.put(name, new long[2]);
		}
		return sums.get(name);
	}

	private synchronized void add(long[] sum, long value, long points) {
		sum[0] += value;
		sum[1] += points;
	}
}
