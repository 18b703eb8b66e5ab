/*
 * Flags Ivy dependency revisions that are not fixed. For each analysis context the rule creates a
 * DynamicDependencyInIvyAuditor, whose base auditor is given the element names in NODE_PARENTS.
 * For each element passed on, the auditor scans the attributes for rev and reports a violation
 * that covers only the revision text when it contains latest, a plus sign or a comma.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLAttribute;
import com.lanrivia.jlib.xml.XMLElement;

public class DynamicDependencyInIvyAuditRule extends XMLFileAuditRule {

	/** The dynamic version violation ID */
	protected static final String DYNAMIC_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.dynamicDependencyInIvy.found"; //$NON-NLS-1$

	/** Ivy dependency tag name parent nodes. */
	private static final String[] NODE_PARENTS = { "dependency", "dependencies" };
	
    /** {@inheritDoc} */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new DynamicDependencyInIvyAuditor(this, context, this);
	}

	/** Ivy dependency configuration validator */
	public static class DynamicDependencyInIvyAuditor
		extends XMLConfigurationAuditor {
		final DynamicDependencyInIvyAuditRule rule;
		public DynamicDependencyInIvyAuditor(
			DynamicDependencyInIvyAuditRule rule,
			AnalysisContext context,
			AnalysisItem item) {
			super(context, item, null, NODE_PARENTS);
			this.rule = rule;
		}

        /** {@inheritDoc} */
		protected void visitConfigurationElement(XMLElement node) {
			XMLAttribute[] atts = node.getAttributes();
			for (int i=0; i<atts.length; i++)
				if ("rev".equals(atts[i].getKey())) {
					String rev = atts[i].getValue();
					// Any one marker is enough. "latest.integration" and "1.0.+" match, and a
					// range like "[1.0,2.0)" matches through its comma, while "1.0.3" does not; a
					// null value is skipped.
					if (rev != null && (rev.indexOf("latest") > -1 || rev.indexOf('+') > -1 || rev.indexOf(',') > -1)) {
						// The span starts one past the value's source position and runs for the
						// revision's length, so position 40 with "1.0.+" gives 41 to 46.
						int start = atts[i].getValueSourcePosition()+1;
						int end = start+rev.length();
						createViolation(start, end, DYNAMIC_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
						// Stops at the first flagged rev, so an element yields at most one
						// violation.
						break;
					}
				}
		}
	}
	
}
