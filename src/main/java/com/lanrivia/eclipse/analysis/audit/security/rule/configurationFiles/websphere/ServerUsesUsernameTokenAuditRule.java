/*
 * Reports security token requirements in ibm-webservices-ext.xmi files whose localName names a
 * username token. After the inherited target check and a name-suffix check, createAnalyzer builds
 * an auditor for the context. The auditor receives each element selected by the tag chain and
 * inspects only its localName value.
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

public class ServerUsesUsernameTokenAuditRule extends XMLFileAuditRule {
	protected static final String USERNAME_TOKEN_USED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverUsesUsernameToken.found";

	/**
	 * Tag chain handed to XMLConfigurationAuditor to pick the elements passed to
	 * visitConfigurationElement.
	 */
	private static final String[] PARENT_NODES= { "requiredSecurityToken", "securityRequestConsumerServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt" };

	public boolean isAppropriateFor(final AnalysisTarget target) {
		if(!super.isAppropriateFor(target)) {
			return false;
		}

		// Requires a separator before the name, so a bare ibm-webservices-ext.xmi target is not
		// audited.
		return target.getName().endsWith("/ibm-webservices-ext.xmi");
	}

	public Analyzer createAnalyzer(final AnalysisContext context) {
		return new ServerUsesUsernameTokenAuditor(this, context, this);
	}

	public static class ServerUsesUsernameTokenAuditor extends XMLConfigurationAuditor {
		final ServerUsesUsernameTokenAuditRule rule;

		public ServerUsesUsernameTokenAuditor(final ServerUsesUsernameTokenAuditRule rule, final AnalysisContext context, final AnalysisItem item) {
			super(context, item, null, PARENT_NODES);
			this.rule= rule;
		}

		protected void visitConfigurationElement(final XMLElement node) {
			final String localName= node.getValue("localName");
			// A missing localName raises nothing. The suffix test is case-sensitive and needs the
			// hash sign, so x#UsernameToken is reported, while x#usernametoken and a value of just
			// UsernameToken are not.
			if(localName != null && localName.endsWith("#UsernameToken")) {
				// Raised at most once per element, on the token element itself.
				createViolation(
					node,
					USERNAME_TOKEN_USED_VIOLATION_ID,
					AbstractAuditRule.EMPTY_PARAMETERS);
			}
		}
	}
}
