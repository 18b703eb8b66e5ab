/*
 * Flags EJB deployment descriptors that grant a method permission to the role written as ANYONE.
 * The rule creates an auditor that is built with the element names from role-name out to ejb-jar.
 * For each configuration element it is given, the auditor looks through the element's
 * character-data children and reports the first one whose text is ANYONE.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.jlib.xml.XMLCharData;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

public class AnyoneMethodPermissionAuditRule extends XMLFileAuditRule {
	protected static final String ANYONE_VIOLATION_ID =
		"com.lanrivia.assist.eclipse.audit.anyoneMethodPermission.found"; //$NON-NLS-1$
	/**
	 * Element names ordered from role-name outward to ejb-jar and ending in null, passed unchanged
	 * to the J2EEConfigurationAuditor constructor.
	 */
	private static final String[] NODE_PARENTS = {	"role-name",
													"method-permission",
													"assembly-descriptor",
													"ejb-jar",
													null
												 };

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {	
		return new AnyoneMethodPermissionAuditor(this, context, this);
	}
	
	public static class AnyoneMethodPermissionAuditor extends J2EEConfigurationAuditor {
		final AnyoneMethodPermissionAuditRule rule;
		public AnyoneMethodPermissionAuditor(AnyoneMethodPermissionAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item, NODE_PARENTS);
			this.rule = rule;
		}
		@Override
		protected void visitConfigurationElement(XMLElement anXMLElement) {
			XMLNode[] children = anXMLElement.getChildren();
			for(int i = 0; i < children.length; ++i) {
				if(children[i] instanceof XMLCharData) {
					XMLCharData data = (XMLCharData)children[i];
					String value = data.getData();
					// The text is compared with equals and is not trimmed here, so 'anyone' or '
					// ANYONE ' with spaces around it is not reported.
					if("ANYONE".equals(value)) { //$NON-NLS-1$
						createViolation(data, AnyoneMethodPermissionAuditRule.ANYONE_VIOLATION_ID,
										AbstractAuditRule.EMPTY_PARAMETERS);
						// Stop at the first match so an element yields at most one violation.
						break;
					}
				}
			}
		}
	}
}
