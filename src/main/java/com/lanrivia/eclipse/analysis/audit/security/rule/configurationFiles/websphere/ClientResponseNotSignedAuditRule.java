/*
 * Configures a client response rule on ibm-webservicesclient-ext.xmi by passing the
 * response-receiver chain, the element name requiredIntegrity and a violation id to the shared
 * superclass. This class adds no checks of its own.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ClientResponseNotSignedAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientResponseNotSigned.found";

	private static final String CONFIG_NAME = "ibm-webservicesclient-ext.xmi";
	private static final String[] PARENT_NODES = {
		"securityResponseReceiverServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	/**
	 * This matches the element name that the response timestamp rule searches for its timestamp
	 * reference.
	 */
	private static final String MISSING_NODE = "requiredIntegrity";
	
	public ClientResponseNotSignedAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_SIGNED_VIOLATION_ID);
	}
	
}
