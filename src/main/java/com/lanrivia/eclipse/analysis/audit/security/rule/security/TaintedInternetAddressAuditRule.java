/*
 * Configures the tainted-source audit for mail addresses: creating a
 * javax.mail.internet.InternetAddress or calling its parse method are the sinks. Three violation
 * IDs are built by appending this rule's suffixes to the inherited IDs. Unlike the other rules
 * here, the class itself is not final, though its three ID getters are.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.security.AbstractTaintedSourceAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;

public class TaintedInternetAddressAuditRule extends
		AbstractTaintedSourceAuditRule {

	protected static final String TAINTED_INTERNET_ADDRESS_VIOLATION_ID_SUFFIX = "taintedInternetAddress.injection";
	protected static final String TAINTED_INTERNET_ADDRESS_STACK_DEPTH_VIOLATION_ID_SUFFIX = "taintedInternetAddress.stackDepth";
	protected static final String TAINTED_INTERNET_ADDRESS_LARGE_FAN_VIOLATION_ID_SUFFIX = "taintedInternetAddress.largeFan";
	
	/**
	 * These descriptors give only the declaring type and member name, with no parameter list, and
	 * the constructor is written as the class name repeated.
	 */
	private final MethodDescriptor[] TAINTED_INTERNET_ADDRESS_SINK_METHODS = { 
		new MethodDescriptor("javax.mail.internet.InternetAddress.InternetAddress"),
		new MethodDescriptor("javax.mail.internet.InternetAddress.parse") };
	
	@Override
	public MethodDescriptor[] getDefaultSinkMethods() {
		return TAINTED_INTERNET_ADDRESS_SINK_METHODS;
	}
	
	@Override
	public final String getTaintedSourceViolationID() {
		return new StringBuffer().append(super.getTaintedSourceViolationID()).append(TAINTED_INTERNET_ADDRESS_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getDeepDepthViolationID() {
		return new StringBuffer().append(super.getDeepDepthViolationID()).append(TAINTED_INTERNET_ADDRESS_STACK_DEPTH_VIOLATION_ID_SUFFIX).toString();
	}
	
	@Override
	public final String getLargeFanViolationID() {
		return new StringBuffer().append(super.getLargeFanViolationID()).append(TAINTED_INTERNET_ADDRESS_LARGE_FAN_VIOLATION_ID_SUFFIX).toString();
	}
}
