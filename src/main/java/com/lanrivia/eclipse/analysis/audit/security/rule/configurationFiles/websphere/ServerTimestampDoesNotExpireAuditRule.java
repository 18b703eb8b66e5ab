/*
 * Reports timestamp elements in ibm-webservices-ext.xmi files that carry no expiry value. After
 * the inherited target check and a name-suffix check, createAnalyzer builds an auditor for the
 * context. That auditor receives each element matched by the tag chain and reads only its expires
 * value; nothing about siblings or children is consulted.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLElement;

public class ServerTimestampDoesNotExpireAuditRule extends XMLFileAuditRule {
	protected static final String NO_EXPIRATION_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverTimestampDoesNotExpire.found";

	/**
	 * Tag chain handed to XMLConfigurationAuditor; it selects which elements
	 * visitConfigurationElement sees.
	 */
	private static final String[] PARENT_NODES= { "addCreatedTimestamp", "securityResponseSenderServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt" };

	public boolean isAppropriateFor(final AnalysisTarget target) {
		if(!super.isAppropriateFor(target)) {
			return false;
		}

		// The slash before the name means a bare ibm-webservices-ext.xmi target with no directory
		// does not qualify.
		return target.getName().endsWith("/ibm-webservices-ext.xmi");
	}

	public Analyzer createAnalyzer(final AnalysisContext context) {
		return new ServerTimestampDoesNotExpireAuditor(this, context, this);
	}

	public static class ServerTimestampDoesNotExpireAuditor extends XMLConfigurationAuditor {
		final ServerTimestampDoesNotExpireAuditRule rule;

		public ServerTimestampDoesNotExpireAuditor(final ServerTimestampDoesNotExpireAuditRule rule, final AnalysisContext context, final AnalysisItem item) {
			super(context, item, null, PARENT_NODES);
			this.rule= rule;
		}

		protected void visitConfigurationElement(final XMLElement node) {
			// Both a missing value (null) and an empty string count as no expiry. A
			// whitespace-only value such as a single space has length 1 and passes, and no check
			// is made on the value's format.
			final String expires= node.getValue("expires");
			if(expires == null || expires.length() == 0) {
				// One violation per offending element, anchored on the element itself.
				createViolation(
					node,
					NO_EXPIRATION_VIOLATION_ID,
					AbstractAuditRule.EMPTY_PARAMETERS);
			}
		}
	}
}
