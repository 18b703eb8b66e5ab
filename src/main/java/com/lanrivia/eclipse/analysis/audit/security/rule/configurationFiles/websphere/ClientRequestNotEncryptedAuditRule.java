/*
 * Configures a client-side rule for ibm-webservicesclient-ext.xmi. It hands the shared superclass
 * this file name, the serviceRefs element chain, the element name confidentiality and a violation
 * id. All matching and reporting live in that superclass, because this class only supplies
 * constructor arguments.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ClientRequestNotEncryptedAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_ENCRYPTED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientRequestNotEncrypted.found";

	private static final String CONFIG_NAME = "ibm-webservicesclient-ext.xmi";
	/**
	 * This is the same request-sender chain used by the client signing rule; only the missing
	 * element and the id differ.
	 */
	private static final String[] PARENT_NODES = {
		"securityRequestSenderServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	private static final String MISSING_NODE = "confidentiality";
	
	public ClientRequestNotEncryptedAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_ENCRYPTED_VIOLATION_ID);
	}
	
}
