/*
 * Reports a missing encryption requirement in ibm-webservices-ext.xmi files. The shared
 * missing-child check flags each element that the tag chain below selects when it has no direct
 * requiredConfidentiality child.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ServerRequestNotEncryptedAuditRule extends WSSecurityMisconfigurationAuditRule {
	protected static final String NOT_ENCRYPTED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverRequestNotEncrypted.found";

	private static final String CONFIG_NAME= "ibm-webservices-ext.xmi";
	private static final String[] PARENT_NODES= {"securityRequestReceiverServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt"};
	private static final String MISSING_NODE= "requiredConfidentiality";

	public ServerRequestNotEncryptedAuditRule() {
		super(
			CONFIG_NAME,
			PARENT_NODES,
			MISSING_NODE,
			NOT_ENCRYPTED_VIOLATION_ID);
	}
}
