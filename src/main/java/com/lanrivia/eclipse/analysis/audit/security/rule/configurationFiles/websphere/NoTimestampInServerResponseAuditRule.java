/*
 * Gives the shared superclass a server response rule for ibm-webservices-ext.xmi. It supplies the
 * response-sender chain under wsDescExt, the element name addCreatedTimestamp and a violation id.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class NoTimestampInServerResponseAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.noTimestampInServerResponse.found";

	private static final String CONFIG_NAME = "ibm-webservices-ext.xmi";
	private static final String[] PARENT_NODES = {
		"securityResponseSenderServiceConfig",
		"serverServiceConfig",
		"pcBinding",
		"wsDescExt"
	};
	/**
	 * Written with a lowercase s, differing in case from the client file's addCreatedTimeStamp.
	 */
	private static final String MISSING_NODE = "addCreatedTimestamp";
	
	public NoTimestampInServerResponseAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_SIGNED_VIOLATION_ID);
	}
	
}
