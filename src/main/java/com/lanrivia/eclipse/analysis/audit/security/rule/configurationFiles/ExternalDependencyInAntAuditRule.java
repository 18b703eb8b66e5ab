/*
 * Flags Ant get tasks that download a jar. The rule creates an ExternalDependencyInAntAuditor set
 * up with the get element name. For each such element the auditor reads src and reports a
 * violation on the whole element when src ends in .jar.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLElement;

public class ExternalDependencyInAntAuditRule extends XMLFileAuditRule {

	/** The external dependency violation ID */
	protected static final String EXTERNAL_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.externalDependencyInAnt.found"; //$NON-NLS-1$

	/** ant <get> build command src attribute tag name parent nodes. */
	private static final String[] NODE_PARENTS = { "get" };
	
    /** {@inheritDoc} */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ExternalDependencyInAntAuditor(this, context, this);
	}

	/** ANT build.xml dependency configuration validator */
	public static class ExternalDependencyInAntAuditor
		extends XMLConfigurationAuditor {
		final ExternalDependencyInAntAuditRule rule;
		public ExternalDependencyInAntAuditor(
			ExternalDependencyInAntAuditRule rule,
			AnalysisContext context,
			AnalysisItem item) {
			super(context, item, null, NODE_PARENTS);
			this.rule = rule;
		}

        /** {@inheritDoc} */
		protected void visitConfigurationElement(XMLElement node) {
			String url = node.getValue("src");
			 if (url != null && (url.endsWith(".jar")) )  {
				 createViolation(node, EXTERNAL_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
			 }
		}
	}
	
}
