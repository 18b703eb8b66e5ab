/*
 * Reports a missing response signing setting in ibm-webservices-ext.xmi files. The shared
 * missing-child check flags each element that the tag chain selects when it lacks a direct
 * integrity child.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ServerResponseNotSignedAuditRule extends WSSecurityMisconfigurationAuditRule {
	protected static final String NOT_SIGNED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverResponseNotSigned.found";

	private static final String CONFIG_NAME= "ibm-webservices-ext.xmi";
	private static final String[] PARENT_NODES= {"securityResponseSenderServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt"};
	private static final String MISSING_NODE= "integrity";

	public ServerResponseNotSignedAuditRule() {
		super(
			CONFIG_NAME,
			PARENT_NODES,
			MISSING_NODE,
			NOT_SIGNED_VIOLATION_ID);
	}
}
