/*
 * Reports, in ibm-webservices-ext.xmi files, each element selected by the tag chain
 * serverServiceConfig, pcBinding, wsDescExt that has no direct
 * securityResponseGeneratorServiceConfig child. All four settings are passed to the shared
 * missing-child check.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

public class ServiceProviderResponseSecurityNotConfiguredAuditRule extends WSSecurityMisconfigurationAuditRule {
	protected static final String NOT_CONFIGURED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serviceProviderResponseSecurityNotConfigured.found";

	private static final String REQUIRED_TAG_NAME= "securityResponseGeneratorServiceConfig";
	private static final String PROVIDER_CONFIGURATION_FILENAME= "ibm-webservices-ext.xmi";
	private static final String[] PARENT_NODES= { "serverServiceConfig", "pcBinding", "wsDescExt" };

	public ServiceProviderResponseSecurityNotConfiguredAuditRule() {
		super(
			PROVIDER_CONFIGURATION_FILENAME,
			PARENT_NODES,
			REQUIRED_TAG_NAME,
			NOT_CONFIGURED_VIOLATION_ID);
	}
}
