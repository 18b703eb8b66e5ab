/*
 * Reports configuration elements that lack one required direct child element. Subclasses pass a
 * file name, a tag chain, the required child tag and a violation id to the constructor.
 * isAppropriateFor limits the rule to targets whose name ends with a slash plus that file name.
 * createAnalyzer builds an auditor per context, which reads the rule's fields to choose the
 * visited elements and the child they must contain.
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
import com.lanrivia.jlib.xml.XMLNode;

public class WSSecurityMisconfigurationAuditRule extends XMLFileAuditRule {
	/**
	 * Held by reference as given; the auditor passes this same array to XMLConfigurationAuditor.
	 */
	private final String[] parentNodes;
	/**
	 * Compared to child tag names with equals, so the match is exact and case-sensitive; it must
	 * be non-null whenever an element child is examined.
	 */
	private final String missingNode;
	private final String filename;
	private final String violationId;

	public WSSecurityMisconfigurationAuditRule(final String filename, final String[] parentNodes, final String missingNode, final String violationId) {
		this.filename= filename;
		this.parentNodes= parentNodes;
		this.missingNode= missingNode;
		this.violationId= violationId;
	}

	public boolean isAppropriateFor(final AnalysisTarget target) {
		if(!super.isAppropriateFor(target)) {
			return false;
		}

		// With filename ibm-webservices-ext.xmi the suffix is /ibm-webservices-ext.xmi, so a
		// target without a directory part, or one named my-ibm-webservices-ext.xmi, is not
		// matched.
		return target.getName().endsWith("/" + filename);
	}

	public Analyzer createAnalyzer(final AnalysisContext context) {
		// The rule passes itself both as the rule and as the AnalysisItem.
		return new WSSecurityMisconfigurationAuditor(this, context, this);
	}

	public static class WSSecurityMisconfigurationAuditor extends XMLConfigurationAuditor {
		final WSSecurityMisconfigurationAuditRule rule;

		public WSSecurityMisconfigurationAuditor(final WSSecurityMisconfigurationAuditRule rule, final AnalysisContext context, final AnalysisItem item) {
			super(context, item, null, rule.parentNodes);
			this.rule= rule;
		}

		protected void visitConfigurationElement(final XMLElement node) {
			final XMLNode[] children= node.getChildren();
			// A null child array skips the check and raises nothing, whereas an empty array leaves
			// requirementMissing true and reports the element.
			if(children != null) {
				boolean requirementMissing= true;

				// Only direct element children count; a matching tag deeper in the subtree does
				// not satisfy the rule. The scan stops at the first match, so duplicates are
				// harmless.
				for(int i= 0; i < children.length; ++i) {
					if(children[i] instanceof XMLElement) {
						final XMLElement child= (XMLElement)children[i];

						if(rule.missingNode.equals(child.getTagName())) {
							requirementMissing= false;
							break;
						}
					}
				}

				// One violation per visited element, anchored on the element lacking the child and
				// carrying the subclass's violation id.
				if(requirementMissing) {
					createViolation(
						node,
						rule.violationId,
						AbstractAuditRule.EMPTY_PARAMETERS);
				}
			}
		}
	}
}
