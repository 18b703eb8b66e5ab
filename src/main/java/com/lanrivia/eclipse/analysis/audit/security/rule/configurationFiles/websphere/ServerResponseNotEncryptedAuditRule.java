/*
 * Reports a missing response encryption setting in ibm-webservices-ext.xmi files. The shared
 * missing-child check flags each element that the tag chain selects when it lacks a direct
 * confidentiality child.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ServerResponseNotEncryptedAuditRule extends WSSecurityMisconfigurationAuditRule {
	protected static final String NOT_ENCRYPTED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverResponseNotEncrypted.found";

	private static final String CONFIG_NAME= "ibm-webservices-ext.xmi";
	private static final String[] PARENT_NODES= {"securityResponseSenderServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt"};
	private static final String MISSING_NODE= "confidentiality";

	public ServerResponseNotEncryptedAuditRule() {
		super(
			CONFIG_NAME,
			PARENT_NODES,
			MISSING_NODE,
			NOT_ENCRYPTED_VIOLATION_ID);
	}
}
