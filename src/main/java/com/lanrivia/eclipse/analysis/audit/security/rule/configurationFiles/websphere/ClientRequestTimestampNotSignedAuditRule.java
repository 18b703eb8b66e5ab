/*
 * Flags each addCreatedTimeStamp element in a client extension file when its parent element has no
 * integrity child that references the timestamp part. isAppropriateFor narrows targets to files
 * ending in /ibm-webservicesclient-ext.xmi. createAnalyzer then builds a new auditor per context.
 * The auditor passes PARENT_NODES to its XMLConfigurationAuditor base, which chooses the elements
 * handed to visitConfigurationElement. That method inspects the siblings of the visited element,
 * not its children.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

public class ClientRequestTimestampNotSignedAuditRule extends XMLFileAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientRequestTimestampNotSigned.found";

	/**
	 * The chain starts with the timestamp element itself and continues through its enclosing
	 * elements up to serviceRefs.
	 */
	private static final String[] PARENT_NODES = {
		"addCreatedTimeStamp",
		"securityRequestSenderServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	
	public boolean isAppropriateFor(AnalysisTarget analysisTarget) {
		if (!super.isAppropriateFor(analysisTarget)) {
			return false;
		}
	
		// The superclass check runs first. The leading slash keeps a name such as
		// myibm-webservicesclient-ext.xmi from matching.
		return analysisTarget.getName().endsWith("/ibm-webservicesclient-ext.xmi");
	}

	public Analyzer createAnalyzer(AnalysisContext context) {
		// The rule is passed twice: once typed as the rule and once as the AnalysisItem given to
		// the base auditor.
		return new ClientRequestTimestampNotSignedAuditor(this, context, this);
	}
	
	public static class ClientRequestTimestampNotSignedAuditor extends XMLConfigurationAuditor {
		
		final ClientRequestTimestampNotSignedAuditRule rule;
		
		public ClientRequestTimestampNotSignedAuditor(ClientRequestTimestampNotSignedAuditRule rule, AnalysisContext context, AnalysisItem analysisItem) {
			super(context, analysisItem, null, PARENT_NODES);
			
			this.rule = rule;
		}

		protected void visitConfigurationElement(XMLElement node) {
			
			// See if a timestamp is signed
			XMLNode parentNode = node.getParent();
			// Stays false when the parent is not an element or has no integrity child, so either
			// case ends in a violation.
			boolean timestampSigned = false;
			if (parentNode instanceof XMLElement) {
				XMLElement parent = (XMLElement) parentNode;
				XMLElement integrity = parent.getChildNamed("integrity");
				if (integrity != null) {
					XMLNode[] children = integrity.getChildren();
					for (int i = 0; i < children.length; i++) {
						if (children[i] instanceof XMLElement) {
							XMLElement child = (XMLElement) children[i];
							// Only direct children of integrity are scanned. The first references
							// element whose part value is timestamp marks the timestamp as signed
							// and stops the loop; a references element with any other part, or
							// none, is skipped.
							if ("references".equals(child.getTagName())) {
								if ("timestamp".equals(child.getValue("part"))) {
									timestampSigned = true;
									break;
								}
							}
						}
					}
				}
			}
			
			if (!timestampSigned) {
				// Reported on the timestamp element itself with no message parameters, at most
				// once per visited element.
				createViolation(node, NOT_SIGNED_VIOLATION_ID, EMPTY_PARAMETERS);
			}

		}
	}

}
