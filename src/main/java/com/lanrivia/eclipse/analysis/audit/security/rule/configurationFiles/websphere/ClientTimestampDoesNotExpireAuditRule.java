/*
 * Reports addCreatedTimeStamp elements in client extension files that carry no non-empty expires
 * value. Targets are limited to names ending in /ibm-webservicesclient-ext.xmi. The auditor's base
 * class selects elements using the PARENT_NODES chain, and visitConfigurationElement checks one
 * attribute per visited element.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLElement;

/**
 * This audit rule verifies that the client timestamps (used for messages) are set to expire
 */
public class ClientTimestampDoesNotExpireAuditRule extends XMLFileAuditRule {

	protected static final String NO_EXPIRATION_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientTimestampDoesNotExpire.found";

	/**
	 * This chain is identical to the one in the client request timestamp signing rule, so both
	 * rules visit the same elements.
	 */
	private static final String[] PARENT_NODES = {
		"addCreatedTimeStamp",
		"securityRequestSenderServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	
	public boolean isAppropriateFor(AnalysisTarget analysisTarget) {
		if (!super.isAppropriateFor(analysisTarget)) {
			return false;
		}
	
		// Both the superclass check and this suffix test must pass.
		return analysisTarget.getName().endsWith("/ibm-webservicesclient-ext.xmi");
	}

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ClientTimestampDoesNotExpireAuditor(this, context, this);
	}
	
	public static class ClientTimestampDoesNotExpireAuditor extends XMLConfigurationAuditor {
		
		final ClientTimestampDoesNotExpireAuditRule rule;
		
		public ClientTimestampDoesNotExpireAuditor(ClientTimestampDoesNotExpireAuditRule rule, AnalysisContext context, AnalysisItem analysisItem) {
			super(context, analysisItem, null, PARENT_NODES);
			
			this.rule = rule;
		}

		protected void visitConfigurationElement(XMLElement node) {
			
			String expires = node.getValue("expires");
			// A missing value and an empty string are treated alike. Any non-empty text passes,
			// even one that is not a usable duration, because the value is never parsed.
			if (expires == null || expires.length() == 0) {
				createViolation(node, NO_EXPIRATION_VIOLATION_ID, EMPTY_PARAMETERS);
			}

		}

	}

}
