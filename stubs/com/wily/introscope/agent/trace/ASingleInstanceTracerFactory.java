/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.properties.AttributeListing;

/** A tracer: its metric name comes from the probe, its name formatter from the parameter nameformatter. */
public abstract class ASingleInstanceTracerFactory {

	private final ProbeIdentification probe;
	private final INameFormatter nameFormatter;
	private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		this.probe = probe;
		String formatterClass = parameters.getProperty("nameformatter");
		try {
			nameFormatter = formatterClass == null ? null
					: (INameFormatter) Class.forName(formatterClass).getConstructor(IAgent.class).newInstance(agent);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("ASingleInstanceTracerFactory:No name formatter " + formatterClass, e);
		}
	}

	public String formatParameterizedName(InvocationData data) {
		String name = probe.getMetricName();
		return nameFormatter == null ? name : nameFormatter.INameFormatter_format(name, data);
	}

	public DataAccumulatorFactory getDataAccumulatorFactory() {
		return dataAccumulatorFactory;
	}

	public abstract void ITracer_startTrace(int index, InvocationData data);

	public abstract void ITracer_finishTrace(int index, InvocationData data);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();
}
