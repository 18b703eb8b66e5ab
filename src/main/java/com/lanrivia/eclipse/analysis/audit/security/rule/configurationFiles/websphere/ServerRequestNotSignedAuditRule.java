/*
 * Reports a missing integrity requirement in ibm-webservices-ext.xmi files. The shared
 * missing-child check flags each element that the tag chain below selects when it has no direct
 * requiredIntegrity child.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ServerRequestNotSignedAuditRule extends WSSecurityMisconfigurationAuditRule {
	protected static final String NOT_SIGNED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverRequestNotSigned.found";

	private static final String CONFIG_NAME= "ibm-webservices-ext.xmi";
	private static final String[] PARENT_NODES= {"securityRequestReceiverServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt"};
	private static final String MISSING_NODE= "requiredIntegrity";

	public ServerRequestNotSignedAuditRule() {
		super(
			CONFIG_NAME,
			PARENT_NODES,
			MISSING_NODE,
			NOT_SIGNED_VIOLATION_ID);
	}
}
