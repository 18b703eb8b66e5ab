/*
 * Flags Maven dependency versions written as ranges. The rule creates a
 * DynamicDependencyInMavenAuditor, whose base auditor is given the version, dependency and
 * dependencies names. For each element passed on, the auditor reads the enclosed text and reports
 * a violation on that text node when the text is a range.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLCharData;
import com.lanrivia.jlib.xml.XMLElement;

public class DynamicDependencyInMavenAuditRule extends XMLFileAuditRule {

	/** The dynamic version violation ID */
	protected static final String DYNAMIC_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.dynamicDependencyInMaven.found"; //$NON-NLS-1$

	/** Maven dependency version tag name parent nodes. */
	private static final String[] NODE_PARENTS = { "version", "dependency", "dependencies"};
	
    /** {@inheritDoc} */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new DynamicDependencyInMavenAuditor(this, context, this);
	}

	/** Maven pom.xml version configuration validator */
	public static class DynamicDependencyInMavenAuditor
		extends XMLConfigurationAuditor {
		final DynamicDependencyInMavenAuditRule rule;
		public DynamicDependencyInMavenAuditor(
			DynamicDependencyInMavenAuditRule rule,
			AnalysisContext context,
			AnalysisItem item) {
			super(context, item, null, NODE_PARENTS);
			this.rule = rule;
		}

        /** {@inheritDoc} */
		protected void visitConfigurationElement(XMLElement node) {
			// The violation is placed on this text node rather than on the element, so it marks
			// only the version string.
			XMLCharData dataNode = getEnclosedCharData(node);
			String rev = dataNode.getData();
			// Both an opening bracket or parenthesis and a comma are needed: "[1.0,2.0)" and
			// "(,1.5]" are flagged, while "[1.0]" and "1.0,2.0" are not.
			if (rev != null && (rev.indexOf('[') > -1 || rev.indexOf('(') > -1) && rev.indexOf(',') > -1) {
				createViolation(dataNode, DYNAMIC_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
			}
		}
	}
	
}
