/*
 * Reads an incoming correlation header from a Jetty request when a traced method starts. The first
 * invocation argument is taken as the request, and its _connection field is read reflectively. The
 * _requestFields field declared on AbstractHttpConnection is then read from that connection.
 * getStringField is called on it with the CorID header name, and a non-empty value is used to
 * build a CorrelationId. Finish does nothing. Failures are logged and swallowed, so the traced
 * call carries on.
 */
package com.ca.apm.agent.extension.jetty.correlation;

import com.ca.apm.agent.extension.jetty.constants.JettyConstants;
import com.ca.apm.agent.extension.jetty.util.JettyUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

public class JettyHttpInboundCorrelationTracer extends ASingleInstanceTracerFactory {

  private static final String ABSTRACT_HTTP_CONNECTION_CLASS = "org.eclipse.jetty.server.AbstractHttpConnection";
  private static final String CONNECTION_FIELD = "_connection";
  private static final String REQUEST_FIELDS = "_requestFields";

  public JettyHttpInboundCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
      Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_startTrace(int index, InvocationData invocationdata) {
    try {
      Object httpServletRequest = invocationdata.getInvocationParameterAsObject(0);
      Object connection = httpServletRequest != null
          ? ReflectionUtils.getFieldValueOfObject(httpServletRequest.getClass(), httpServletRequest, CONNECTION_FIELD)
          : null;

      if (connection != null) {
        // The class is resolved through the connection's own class loader, so it matches the
        // loader that defined the connection object. initialize=false keeps its static
        // initializers from running here.
        Class<?> abstractHttpConnectionClass = Class.forName(ABSTRACT_HTTP_CONNECTION_CLASS, false,
            connection.getClass().getClassLoader());
        // The field is looked up on AbstractHttpConnection rather than on the connection's runtime
        // class, which may be a subclass of it.
        Object requestFields = ReflectionUtils.getFieldValueOfObject(abstractHttpConnectionClass, connection,
            REQUEST_FIELDS);
        if (requestFields != null) {
          Object header = ReflectionUtils.invokeMethodOnObject(requestFields, JettyConstants.GET_STRING_FIELD,
              new Class[] { String.class }, new Object[] { JettyConstants.CORID });
          // Null and empty values are both skipped, so an absent header builds no CorrelationId.
          if ((header != null) && !(header.equals(""))) {
            new CorrelationId(header.toString());
          }
        }
      }
    }

    catch (Exception e) {
      // A Jetty request without these fields or methods ends up here. The message is logged at
      // error level and the full exception at debug.
      JettyUtils.getLogger().error(JettyUtils.getModule(),
          "HTTPInboundCorrelationTracer:Error reading HTTP correlation information " + e.getMessage());
      JettyUtils.getLogger().debug(e);
    }
  }

  public void ITracer_finishTrace(int index, InvocationData invocationdata) {
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }

}
