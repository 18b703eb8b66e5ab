/*
 * Reads property elements in ws-security.xml and raises up to two document-level violations when
 * the BasicAuth nonce settings are turned off. visit(XMLDocument) clears two flags before the base
 * walk, and visitConfigurationElement sets them while properties are visited. endVisit then turns
 * each set flag into one violation. Results are correct only when visit, the element callbacks and
 * endVisit run in that order on one auditor.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;

public class NonceNotUsedAuditRule extends XMLFileAuditRule {

	protected static final String NONCE_NOT_USED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.nonceNotUsed.notUsed";
	protected static final String NONCE_NOT_REQUIRED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.nonceNotUsed.notRequired";

	/**
	 * The chain ends in null after the WSSecurity element. What that null entry matches is decided
	 * by the XMLConfigurationAuditor base.
	 */
	private static final String[] NODE_PARENTS = {
		"properties",
		"com.ibm.etools.webservice.wssecurity:WSSecurity",
		null
	};
	
	public boolean isAppropriateFor(AnalysisTarget analysisTarget) {
		if (!super.isAppropriateFor(analysisTarget)) {
			return false;
		}
	
		return analysisTarget.getName().endsWith("/ws-security.xml");
	}

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new NonceNotUsedAuditor(this, context, this);
	}
	
	public static class NonceNotUsedAuditor extends XMLConfigurationAuditor {
		
		final NonceNotUsedAuditRule rule;
		
		/**
		 * These flags persist across element callbacks within a document and are shared between
		 * visitConfigurationElement and endVisit.
		 */
		private boolean nonceDisabled;
		private boolean nonceRequiredDisabled;
		
		public NonceNotUsedAuditor(NonceNotUsedAuditRule rule, AnalysisContext context, AnalysisItem analysisItem) {
			super(context, analysisItem, null, NODE_PARENTS);
			
			this.rule = rule;
			
			nonceDisabled = false;
			nonceRequiredDisabled = false;
		}

		public boolean visit(XMLDocument node) {
			// Resetting here keeps flags from an earlier document from producing violations in
			// this one.
			nonceDisabled = false;
			nonceRequiredDisabled = false;
			return super.visit(node);
		}

		protected void visitConfigurationElement(XMLElement node) {
			
			String name = node.getValue("name");
			// Names are compared exactly and case-sensitively. Each element can set at most one
			// flag, and a set flag stays set even if a later element says true.
			if (name != null && "com.ibm.ws.wssecurity.config.token.BasicAuth.Nonce".equals(name)) {
				String value = node.getValue("value");
				// Boolean.valueOf returns true only for true in any letter case. So False, no or 0
				// set the flag, while a missing value attribute leaves it clear; for example,
				// value="TRUE" leaves nonceDisabled false.
				if (value != null && !Boolean.valueOf(value).booleanValue()) {
					nonceDisabled = true;
				}
			} else
			if (name != null && "com.ibm.ws.wssecurity.config.token.BasicAuth.NonceRequired".equals(name)) {
				String value = node.getValue("value");
				if (value != null && !Boolean.valueOf(value).booleanValue()) {
					nonceRequiredDisabled = true;
				}
			}
		}
		
		/**
		 * Runs after the walk, so both violations can be raised for one file. Each is created with
		 * 0, 0 as its first two arguments instead of a property element.
		 */
		public void endVisit(XMLDocument node) {
			
			if (nonceDisabled) {
				createViolation(0, 0, NONCE_NOT_USED_VIOLATION_ID, EMPTY_PARAMETERS);
			}
			
			if (nonceRequiredDisabled) {
				createViolation(0, 0, NONCE_NOT_REQUIRED_VIOLATION_ID, EMPTY_PARAMETERS);
			}
		}
	}

}
