/*
 * Flags, in ibm-webservices-ext.xmi files, each element picked by the tag chain whose parent has
 * no integrity child containing a references entry with part value timestamp. After the inherited
 * target check and a name-suffix check, createAnalyzer builds an auditor for the context. The
 * auditor's visitConfigurationElement walks from the visited element to its parent and then into
 * the parent's integrity child to decide whether to report.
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

public class ServerResponseTimestampNotSignedAuditRule extends XMLFileAuditRule {
	protected static final String NOT_SIGNED_VIOLATION_ID= "com.lanrivia.assist.eclipse.audit.serverResponseTimestampNotSigned.found";

	/**
	 * Tag chain handed to XMLConfigurationAuditor to select the elements passed to
	 * visitConfigurationElement.
	 */
	private static final String[] PARENT_NODES= { "addCreatedTimestamp", "securityResponseSenderServiceConfig", "serverServiceConfig", "pcBinding", "wsDescExt" };

	public boolean isAppropriateFor(final AnalysisTarget target) {
		if(!super.isAppropriateFor(target)) {
			return false;
		}

		// Requires a directory separator before the file name, so a target named only
		// ibm-webservices-ext.xmi is rejected.
		return target.getName().endsWith("/ibm-webservices-ext.xmi");
	}

	public Analyzer createAnalyzer(final AnalysisContext context) {
		// The rule serves as its own AnalysisItem as well as the rule reference.
		return new ServerResponseTimestampNotSignedAuditor(this, context, this);
	}

	public static class ServerResponseTimestampNotSignedAuditor extends XMLConfigurationAuditor {
		final ServerResponseTimestampNotSignedAuditRule rule;

		public ServerResponseTimestampNotSignedAuditor(final ServerResponseTimestampNotSignedAuditRule rule, final AnalysisContext context, final AnalysisItem item) {
			super(context, item, null, PARENT_NODES);
			this.rule= rule;
		}

		protected void visitConfigurationElement(final XMLElement node) {
			final XMLNode parentNode= node.getParent();
			boolean timestampSigned= false;

			// If the parent is null or not an element, the check below is skipped and the element
			// is reported.
			if(parentNode instanceof XMLElement) {
				final XMLElement parent= (XMLElement)parentNode;

				final XMLElement integrity= parent.getChildNamed("integrity");

				// Only the first integrity child found by getChildNamed is examined.
				if(integrity != null) {
					final XMLNode[] children= integrity.getChildren();
					// Non-element children are ignored, and the loop ends at the first references
					// element whose part value equals timestamp exactly.
					for(int i= 0; i < children.length; ++i) {
						if(children[i] instanceof XMLElement) {
							final XMLElement child= (XMLElement)children[i];
							if("references".equals(child.getTagName()) && "timestamp".equals(child.getValue("part"))) {
								timestampSigned= true;
								break;
							}
						}
					}
				}
			}
			// For example, an integrity child holding only a references entry whose part is body
			// leaves the flag false and yields one violation.
			if(!timestampSigned) {
				createViolation(node, NOT_SIGNED_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
			}
		}
	}
}
