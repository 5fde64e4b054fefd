/*
 * Records client response metrics for Jetty exchanges when a traced response callback starts. The
 * enclosing exchange is reached through the traced object's this$0 field. The send time stored on
 * the exchange under RequestSentTime is read back. The formatted metric name is used as a prefix.
 * Elapsed milliseconds go into an average-time metric when a send time exists, and one response is
 * counted per interval whenever the exchange is found. Finish does nothing, and failures are
 * logged without being rethrown.
 */
package com.ca.apm.agent.extension.jetty.tracer;

import com.ca.apm.agent.extension.jetty.constants.JettyConstants;
import com.ca.apm.agent.extension.jetty.util.ExchangeHelper;
import com.ca.apm.agent.extension.jetty.util.JettyUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

public class JettyClientResponseTracer extends ASingleInstanceTracerFactory
{
	    private static final String RESPONSES_PER_INTERVAL = ":Responses Per Interval";
	    private static final String AVERAGE_PROCESSING_TIME_MS = ":Average Processing Time (ms)";

	    public JettyClientResponseTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	    {
	        super(agent, parameters, probe, sampleTracedObject);
	    }
	    
	    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	    {
	        return ReentrancyLevel.kNone;
	    }

	    public boolean ITracerFactory_isShutoff()
	    {
	            return false;
	    }

		public void ITracer_finishTrace(int i, InvocationData invocation) {
		
	
		}

		public void ITracer_startTrace(int i, InvocationData invocationdata) {
			
			

			try {
				long requestSentTime = 0L;
				// Same enclosing-instance lookup as JettyNameFormatter.getResponseUrl.
				Object exchange = ReflectionUtils.getFieldValueOfObject(invocationdata.getInvocationObject().getClass(),invocationdata.getInvocationObject(),  "this$0");
				if (exchange != null)
				{
					// Stored by getJettyRequestUrl in JettyNameFormatter. Null when no send time
					// was stored on this exchange.
					String startMillis = ExchangeHelper.getHTTPExchangeProperty(exchange, JettyConstants.JETTY_REQUEST_SENT_TIME);

					if (startMillis != null)
						requestSentTime = Long.parseLong(startMillis);

					String metricName = formatParameterizedName(invocationdata);
					if (startMillis != null)
						getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(metricName + AVERAGE_PROCESSING_TIME_MS).ILongAggregatingDataAccumulator_recordDataPoint(System.currentTimeMillis() - requestSentTime);
					// Counted even without a send time, so the response count can exceed the
					// number of averaged samples.
					getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName + RESPONSES_PER_INTERVAL).ILongIntervalCounterDataAccumulator_addSingleIncident();

				}
			}
			catch (Exception e)
			{
				JettyUtils.getLogger().error(JettyUtils.getModule(), "JettyClientResponseTracer:Error reporting Exchange Response Metrics: " + e.getMessage());
				JettyUtils.getLogger().debug(e);
			}
		}
	    
	   
	    
	    

	}
