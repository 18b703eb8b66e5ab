/*
 * Supplies the shared misconfiguration superclass with a client rule for
 * ibm-webservicesclient-ext.xmi. It passes the request-sender element chain, the element name
 * integrity and a violation id, and adds no logic of its own.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ClientRequestNotSignedAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientRequestNotSigned.found";

	private static final String CONFIG_NAME = "ibm-webservicesclient-ext.xmi";
	private static final String[] PARENT_NODES = {
		"securityRequestSenderServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	/**
	 * Differs from the client request encryption rule only in this element name and the violation
	 * id.
	 */
	private static final String MISSING_NODE = "integrity";
	
	public ClientRequestNotSignedAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_SIGNED_VIOLATION_ID);
	}
		
}
