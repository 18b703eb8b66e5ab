/*
 * Configures a server request rule on ibm-webservices-ext.xmi rather than the client file. It
 * passes the request-receiver chain under wsDescExt, the element name addReceivedTimestamp and a
 * violation id to the shared superclass.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class NoTimestampInServerRequestAuditRule extends WSSecurityMisconfigurationAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.noTimestampInServerRequest.found";

	private static final String CONFIG_NAME = "ibm-webservices-ext.xmi";
	private static final String[] PARENT_NODES = {
		"securityRequestReceiverServiceConfig",
		"serverServiceConfig",
		"pcBinding",
		"wsDescExt"
	};
	/**
	 * Spelled with a lowercase s in Timestamp, unlike the client rules' addReceivedTimeStamp.
	 */
	private static final String MISSING_NODE = "addReceivedTimestamp";
	
	public NoTimestampInServerRequestAuditRule() {
		super(CONFIG_NAME, PARENT_NODES, MISSING_NODE, NOT_SIGNED_VIOLATION_ID);
	}
	
}
