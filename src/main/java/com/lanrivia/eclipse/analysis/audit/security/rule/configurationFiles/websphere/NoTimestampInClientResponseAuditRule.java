/*
 * Supplies the shared misconfiguration superclass with a client response rule on
 * ibm-webservicesclient-ext.xmi. It passes the response-receiver chain, the element name
 * addReceivedTimeStamp and a violation id.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class NoTimestampInClientResponseAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.noTimestampInClientResponse.found";

	private static final String CONFIG_NAME = "ibm-webservicesclient-ext.xmi";
	private static final String[] PARENT_NODES = {
		"securityResponseReceiverServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	/**
	 * This is the element that the response timestamp signing rule places at the start of its
	 * chain.
	 */
	private static final String MISSING_NODE = "addReceivedTimeStamp";
	
	public NoTimestampInClientResponseAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_SIGNED_VIOLATION_ID);
	}
	
}
