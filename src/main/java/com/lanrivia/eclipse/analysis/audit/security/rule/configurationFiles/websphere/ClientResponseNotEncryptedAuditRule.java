/*
 * Builds a client response rule for ibm-webservicesclient-ext.xmi. It gives the shared superclass
 * the response-receiver element chain, the element name requiredConfidentiality and a violation
 * id. Any matching happens in that superclass.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ClientResponseNotEncryptedAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_ENCRYPTED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientResponseNotEncrypted.found";

	private static final String CONFIG_NAME = "ibm-webservicesclient-ext.xmi";
	private static final String[] PARENT_NODES = {
		"securityResponseReceiverServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	/**
	 * The response side uses required-prefixed names, unlike the request rules' confidentiality.
	 */
	private static final String MISSING_NODE = "requiredConfidentiality";
	
	public ClientResponseNotEncryptedAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_ENCRYPTED_VIOLATION_ID);
	}
	
}
