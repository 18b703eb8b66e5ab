/*
 * Flags each addReceivedTimeStamp element in a client extension file whose parent lacks a
 * requiredIntegrity child that references the timestamp part. isAppropriateFor admits only files
 * ending in /ibm-webservicesclient-ext.xmi, and createAnalyzer creates the auditor. The
 * XMLConfigurationAuditor base receives PARENT_NODES and decides which elements reach
 * visitConfigurationElement. This mirrors the request timestamp rule, differing only in the
 * response-receiver chain and the requiredIntegrity name.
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

public class ClientResponseTimestampNotSignedAuditRule extends XMLFileAuditRule {

	protected static final String NOT_SIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.clientResponseTimestampNotSigned.found";

	/**
	 * The visited element comes first, followed by its ancestors out to serviceRefs, all on the
	 * response-receiver side.
	 */
	private static final String[] PARENT_NODES = {
		"addReceivedTimeStamp",
		"securityResponseReceiverServiceConfig",
		"clientServiceConfig",
		"portQnameBindings",
		"serviceRefs"
	};
	
	public boolean isAppropriateFor(AnalysisTarget analysisTarget) {
		if (!super.isAppropriateFor(analysisTarget)) {
			return false;
		}
	
		// The superclass filter must pass before the file-name suffix is tested.
		return analysisTarget.getName().endsWith("/ibm-webservicesclient-ext.xmi");
	}

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ClientResponseTimestampNotSignedAuditor(this, context, this);
	}
	
	public static class ClientResponseTimestampNotSignedAuditor extends XMLConfigurationAuditor {
		
		final ClientResponseTimestampNotSignedAuditRule rule;
		
		public ClientResponseTimestampNotSignedAuditor(ClientResponseTimestampNotSignedAuditRule rule, AnalysisContext context, AnalysisItem analysisItem) {
			super(context, analysisItem, null, PARENT_NODES);
			
			this.rule = rule;
		}

		protected void visitConfigurationElement(XMLElement node) {
			
			// See if a timestamp is signed
			XMLNode parentNode = node.getParent();
			boolean timestampSigned = false;
			if (parentNode instanceof XMLElement) {
				XMLElement parent = (XMLElement) parentNode;
				// The element name must be requiredIntegrity here; an integrity child would not
				// count on the response side.
				XMLElement integrity = parent.getChildNamed("requiredIntegrity");
				if (integrity != null) {
					XMLNode[] children = integrity.getChildren();
					for (int i = 0; i < children.length; i++) {
						if (children[i] instanceof XMLElement) {
							XMLElement child = (XMLElement) children[i];
							// The loop scans direct children only and stops at the first
							// references element with part equal to timestamp. For example, a
							// requiredIntegrity holding references elements for body and timestamp
							// ends on the second one.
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
				// The violation is anchored on the addReceivedTimeStamp element and carries no
				// parameters.
				createViolation(node, NOT_SIGNED_VIOLATION_ID, EMPTY_PARAMETERS);
			}

		}
		
	}
	
}
