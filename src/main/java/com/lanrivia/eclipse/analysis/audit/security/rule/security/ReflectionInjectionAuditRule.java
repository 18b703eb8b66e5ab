/*
 * Configures the tainted-source audit for reflective lookups by naming the Class methods treated
 * as sinks and three violation IDs. The IDs cover a tainted value reaching a sink, a too-deep call
 * stack and a large fan. Each ID getter appends this rule's suffix to the ID the superclass
 * returns, and the overrides are final so subclasses cannot change them.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.security.AbstractTaintedSourceAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;

public final class ReflectionInjectionAuditRule extends
		AbstractTaintedSourceAuditRule {

	protected static final String REFLECTION_INJECTION_VIOLATION_ID_SUFFIX = "reflectionInjection.injection";
	protected static final String REFLECTION_INJECTION_STACK_DEPTH_VIOLATION_ID_SUFFIX = "reflectionInjection.stackDepth";
	protected static final String REFLECTION_INJECTION_LARGE_FAN_VIOLATION_ID_SUFFIX = "reflectionInjection.largeFan";

	/**
	 * Each signature gives the declaring class, method and parameter types. getMethod and
	 * getDeclaredMethod each appear twice, once with a raw Class[] and once with Class<?>[], so
	 * both written forms of the array parameter are listed. The array is built per rule instance
	 * and returned as is.
	 */
	private final MethodDescriptor[] REFLECTION_INJECTION_SINK_METHODS = { 
		new MethodDescriptor("java.lang.Class.forName(java.lang.String)"),
		new MethodDescriptor("java.lang.Class.forName(java.lang.String,boolean,java.lang.ClassLoader)"),
		new MethodDescriptor("java.lang.Class.getField(java.lang.String)"),
		new MethodDescriptor("java.lang.Class.getMethod(java.lang.String,java.lang.Class[])"),
		new MethodDescriptor("java.lang.Class.getMethod(java.lang.String,java.lang.Class<?>[])"),
		new MethodDescriptor("java.lang.Class.getDeclaredField(java.lang.String)"),
		new MethodDescriptor("java.lang.Class.getDeclaredMethod(java.lang.String,java.lang.Class[])"),
		new MethodDescriptor("java.lang.Class.getDeclaredMethod(java.lang.String,java.lang.Class<?>[])") };

	@Override
	public MethodDescriptor[] getDefaultSinkMethods() {
		return REFLECTION_INJECTION_SINK_METHODS;
	}
	
	@Override
	public final String getTaintedSourceViolationID() {
		// The suffix carries no leading separator, so the result is the inherited ID followed
		// directly by "reflectionInjection.injection". The other two getters build their IDs the
		// same way.
		return new StringBuffer().append(super.getTaintedSourceViolationID()).append(REFLECTION_INJECTION_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getDeepDepthViolationID() {
		return new StringBuffer().append(super.getDeepDepthViolationID()).append(REFLECTION_INJECTION_STACK_DEPTH_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getLargeFanViolationID() {
		return new StringBuffer().append(super.getLargeFanViolationID()).append(REFLECTION_INJECTION_LARGE_FAN_VIOLATION_ID_SUFFIX).toString();
	}
}
