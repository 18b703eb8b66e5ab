/*
 * Configures a client request rule for ibm-webservicesclient-ext.xmi. It passes the request-sender
 * element chain, the element name addCreatedTimeStamp and a violation id to the shared superclass,
 * which performs any matching.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class NoTimestampInClientRequestAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.noTimestampInClientRequest.found";

	private static final String CONFIG_NAME = "ibm-webservicesclient-ext.xmi";
	private static final String[] PARENT_NODES = {
		"securityRequestSenderServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	/**
	 * This is the element that the client timestamp signing and expiry rules use as the first
	 * entry of their chains.
	 */
	private static final String MISSING_NODE = "addCreatedTimeStamp";
	
	public NoTimestampInClientRequestAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_SIGNED_VIOLATION_ID);
	}
	
}
