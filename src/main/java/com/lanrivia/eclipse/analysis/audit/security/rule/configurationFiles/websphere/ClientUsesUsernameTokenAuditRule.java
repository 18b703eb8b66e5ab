/*
 * Finds securityToken elements under the client request generator configuration in
 * ibm-webservicesclient-ext.xmi. It raises a violation for each one whose localName ends in
 * #UsernameToken. The base auditor walks the file using PARENT_NODES, and each visited token is
 * judged independently.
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
 * This audit rule checks to see if the UsernameToken is used for the client. If it is, a violation is found.
 */
public class ClientUsesUsernameTokenAuditRule extends XMLFileAuditRule {

	protected static final String USERNAME_TOKEN_USED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientUsesUsernameToken.found";

	/**
	 * The generator chain differs from the sender chain that the timestamp and signing rules use.
	 */
	private static final String[] PARENT_NODES = {
		"securityToken",
		"securityRequestGeneratorServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	
	public boolean isAppropriateFor(AnalysisTarget analysisTarget) {
		if (!super.isAppropriateFor(analysisTarget)) {
			return false;
		}
	
		// Only files whose path ends with this name after a slash are audited.
		return analysisTarget.getName().endsWith("/ibm-webservicesclient-ext.xmi");
	}

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ClientUsesUsernameTokenAuditor(this, context, this);
	}
	
	public static class ClientUsesUsernameTokenAuditor extends XMLConfigurationAuditor {
		
		final ClientUsesUsernameTokenAuditRule rule;
		
		public ClientUsesUsernameTokenAuditor(ClientUsesUsernameTokenAuditRule rule, AnalysisContext context, AnalysisItem analysisItem) {
			super(context, analysisItem, null, PARENT_NODES);
			
			this.rule = rule;
		}

		protected void visitConfigurationElement(XMLElement node) {
			
			String localName = node.getValue("localName");
			// The match is a case-sensitive suffix test, so a value ending in #usernametoken is
			// not flagged. A null localName is skipped with no violation.
			if (localName != null && localName.endsWith("#UsernameToken")) {
				createViolation(node, USERNAME_TOKEN_USED_VIOLATION_ID, EMPTY_PARAMETERS);
			}
		}
	}

}
