/*
 * Configures the tainted-source audit so that values stored into an HttpSession through
 * setAttribute or putValue count as sinks. It gives the rule three violation IDs, each the
 * inherited ID with a rule-specific suffix appended directly.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.security.AbstractTaintedSourceAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;

public final class RequestParamsInSessionAuditRule extends
		AbstractTaintedSourceAuditRule {

	protected static final String IN_SESSION_VIOLATION_ID_SUFFIX = "requestParamsInSession.injection";
	protected static final String IN_SESSION_STACK_DEPTH_VIOLATION_ID_SUFFIX = "requestParamsInSession.stackDepth";
	protected static final String IN_SESSION_LARGE_FAN_VIOLATION_ID_SUFFIX = "requestParamsInSession.largeFan";

	@Override
	public MethodDescriptor[] getDefaultSinkMethods() {
		// A new array is built on each call, so no caller shares it or can alter what later calls
		// return. Both signatures list a String and an Object parameter.
		return new MethodDescriptor[] {
				new MethodDescriptor(
						"javax.servlet.http.HttpSession.setAttribute(java.lang.String, java.lang.Object)"),
				new MethodDescriptor(
						"javax.servlet.http.HttpSession.putValue(java.lang.String, java.lang.Object)") };
	}
	
	@Override
	public final String getTaintedSourceViolationID() {
		return new StringBuffer().append(super.getTaintedSourceViolationID()).append(IN_SESSION_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getDeepDepthViolationID() {
		return new StringBuffer().append(super.getDeepDepthViolationID()).append(IN_SESSION_STACK_DEPTH_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getLargeFanViolationID() {
		return new StringBuffer().append(super.getLargeFanViolationID()).append(IN_SESSION_LARGE_FAN_VIOLATION_ID_SUFFIX).toString();
	}
}
