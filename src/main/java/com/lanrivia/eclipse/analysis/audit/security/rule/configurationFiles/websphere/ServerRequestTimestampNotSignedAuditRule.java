/*
 * Flags, in ibm-webservices-ext.xmi files, each element picked by the tag chain whose parent holds
 * no requiredIntegrity child with a references entry whose part value is timestamp. The rule
 * accepts a target only after the inherited check and a file-name suffix check. It then builds an
 * auditor per analysis context, and the auditor's visitConfigurationElement inspects the visited
 * element's siblings and raises the violation.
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

public class ServerRequestTimestampNotSignedAuditRule extends XMLFileAuditRule {
	protected static final String NOT_SIGNED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverRequestTimestampNotSigned.found";

	/**
	 * Tag chain that XMLConfigurationAuditor uses to choose which elements reach
	 * visitConfigurationElement.
	 */
	private static final String[] PARENT_NODES= { "addReceivedTimestamp", "securityRequestReceiverServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt" };

	public boolean isAppropriateFor(final AnalysisTarget target) {
		if(!super.isAppropriateFor(target)) {
			return false;
		}

		// The leading slash stops names such as my-ibm-webservices-ext.xmi from matching, and a
		// bare name with no directory part also fails.
		return target.getName().endsWith("/ibm-webservices-ext.xmi");
	}

	public Analyzer createAnalyzer(final AnalysisContext context) {
		// The rule itself is passed both as the rule reference and as the AnalysisItem argument.
		return new ServerRequestTimestampNotSignedAuditor(this, context, this);
	}

	public static class ServerRequestTimestampNotSignedAuditor extends XMLConfigurationAuditor {
		final ServerRequestTimestampNotSignedAuditRule rule;

		public ServerRequestTimestampNotSignedAuditor(final ServerRequestTimestampNotSignedAuditRule rule, final AnalysisContext context, final AnalysisItem item) {
			super(context, item, null, PARENT_NODES);
			this.rule= rule;
		}

		protected void visitConfigurationElement(final XMLElement node) {
			final XMLNode parentNode= node.getParent();
			boolean timestampSigned= false;

			// An element whose parent is not an XMLElement, including a null parent, leaves
			// timestampSigned false and is reported.
			if(parentNode instanceof XMLElement) {
				final XMLElement parent= (XMLElement)parentNode;

				final XMLElement integrity= parent.getChildNamed("requiredIntegrity");

				// With no requiredIntegrity sibling the flag stays false, so the element is
				// reported.
				if(integrity != null) {
					final XMLNode[] children= integrity.getChildren();
					// Only element children are examined, and the scan stops at the first matching
					// references entry; text nodes and references to other parts are skipped.
					for(int i= 0; i < children.length; ++i) {
						if(children[i] instanceof XMLElement) {
							final XMLElement child= (XMLElement)children[i];
							// The constant is placed first in equals, so a null tag name or a
							// missing part value simply fails to match instead of throwing.
							if("references".equals(child.getTagName()) && "timestamp".equals(child.getValue("part"))) {
								timestampSigned= true;
								break;
							}
						}
					}
				}
			}
			// At most one violation per visited element, anchored on that element rather than on
			// its parent.
			if(!timestampSigned) {
				createViolation(node, NOT_SIGNED_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
			}
		}
	}
}
