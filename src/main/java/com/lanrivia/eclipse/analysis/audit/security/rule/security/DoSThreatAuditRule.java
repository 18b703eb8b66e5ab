/*
 * Configures the inherited tainted-source audit for denial of service: Thread.sleep is its default
 * sink, and each of its three violation IDs is the inherited one with a fixed suffix appended.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.security.AbstractTaintedSourceAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;

public class DoSThreatAuditRule extends AbstractTaintedSourceAuditRule {

  protected static final String DOS_THREAT_VIOLATION_ID_SUFFIX = "doSThreat.injection";
  protected static final String DOS_THREAT_STACK_DEPTH_VIOLATION_ID_SUFFIX = "doSThreat.stackDepth";
  protected static final String DOS_THREAT_LARGE_FAN_VIOLATION_ID_SUFFIX = "doSThreat.largeFan";
  /**
   * One-element sink list, returned as the same array on every call to getDefaultSinkMethods.
   */
  private final MethodDescriptor[] DOS_THREAT_SINK_METHODS = { new MethodDescriptor("java.lang.Thread.sleep") };


  public MethodDescriptor[] getDefaultSinkMethods() {
    return DOS_THREAT_SINK_METHODS;
  }

  /**
   * Final so the suffixing cannot be changed by a subclass; the result is the base ID followed by
   * "doSThreat.injection".
   */
  public final String getTaintedSourceViolationID() {
    return super.getTaintedSourceViolationID() + DOS_THREAT_VIOLATION_ID_SUFFIX;
  }

  public final String getDeepDepthViolationID() {
    return super.getDeepDepthViolationID() + DOS_THREAT_STACK_DEPTH_VIOLATION_ID_SUFFIX;
  }

  public final String getLargeFanViolationID() {
    return super.getLargeFanViolationID() + DOS_THREAT_LARGE_FAN_VIOLATION_ID_SUFFIX;
  }
}
