/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.stat;

public interface ILongIntervalCounterDataAccumulator {

	void ILongIntervalCounterDataAccumulator_addSingleIncident();
}
