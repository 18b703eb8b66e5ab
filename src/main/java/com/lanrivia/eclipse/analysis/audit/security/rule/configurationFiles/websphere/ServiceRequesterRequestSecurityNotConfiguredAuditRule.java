/*
 * Applies the shared missing-child check to ibm-webservicesclient-ext.xmi files. It reports each
 * element selected by the clientServiceConfig, portQnameBindings, serviceRefs chain that lacks a
 * direct securityRequestGeneratorServiceConfig child.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ServiceRequesterRequestSecurityNotConfiguredAuditRule extends WSSecurityMisconfigurationAuditRule {
	protected static final String NOT_CONFIGURED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serviceRequesterRequestSecurityNotConfigured.found";

	private static final String CONFIG_NAME= "ibm-webservicesclient-ext.xmi";
	private static final String[] PARENT_NODES= { "clientServiceConfig", "portQnameBindings", "serviceRefs" };
	private static final String MISSING_NODE= "securityRequestGeneratorServiceConfig";

	public ServiceRequesterRequestSecurityNotConfiguredAuditRule() {
		super(
			CONFIG_NAME,
			PARENT_NODES,
			MISSING_NODE,
			NOT_CONFIGURED_VIOLATION_ID);
	}
}
