/*
 * Configures the tainted-source audit for resource loading. The sinks are the Class lookups
 * getResource and getResourceAsStream, each taking a String name. The three violation IDs are the
 * inherited IDs with this rule's suffixes appended.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.security.AbstractTaintedSourceAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;

public final class ResourceURLManipulationAuditRule extends
		AbstractTaintedSourceAuditRule {

	protected static final String RESOURCE_URL_MANIPULATION_VIOLATION_ID_SUFFIX = "resourceURLManipulation.injection";
	protected static final String RESOURCE_URL_MANIPULATION_STACK_DEPTH_VIOLATION_ID_SUFFIX = "resourceURLManipulation.stackDepth";
	protected static final String RESOURCE_URL_MANIPULATION_LARGE_FAN_VIOLATION_ID_SUFFIX = "resourceURLManipulation.largeFan";

	/**
	 * The same array, created once per rule instance, is returned by every getDefaultSinkMethods
	 * call, so changes a caller makes to it persist for that instance.
	 */
	private final MethodDescriptor[] RESOURCE_URL_MANIPULATION_SINK_METHODS = { 
		new MethodDescriptor("java.lang.Class.getResource(java.lang.String)"),
		new MethodDescriptor("java.lang.Class.getResourceAsStream(java.lang.String)") };

	@Override
	public MethodDescriptor[] getDefaultSinkMethods() {
		return RESOURCE_URL_MANIPULATION_SINK_METHODS;
	}
	
	@Override
	public final String getTaintedSourceViolationID() {
		// The suffix is appended with no separator, giving the inherited ID followed directly by
		// "resourceURLManipulation.injection". The stack-depth and large-fan getters follow the
		// same pattern.
		return new StringBuffer().append(super.getTaintedSourceViolationID()).append(RESOURCE_URL_MANIPULATION_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getDeepDepthViolationID() {
		return new StringBuffer().append(super.getDeepDepthViolationID()).append(RESOURCE_URL_MANIPULATION_STACK_DEPTH_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getLargeFanViolationID() {
		return new StringBuffer().append(super.getLargeFanViolationID()).append(RESOURCE_URL_MANIPULATION_LARGE_FAN_VIOLATION_ID_SUFFIX).toString();
	}
}
