package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.eclipse.analysis.utilities.StringUtilities;
import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;

/**
 * Audit rule to check whether field elements are being duplicated across field-validator's in the struts <name>-validation.xml files.
 *
 */
public class ActionFieldRevalidatedAuditRule extends XMLFileAuditRule {
	/**
	 * Cannot revalidate element
	 */
	protected static final String REVALIDATED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.actionFieldRevalidated.found";

	/**
	 * Node parents of attribute
	 */
	private final static String[] NODE_PARENTS = new String[] { "field-validator", "field" };

	/* (non-Javadoc)
	 * @see com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule#createAnalyzer(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ActionFieldRevalidatedAuditor(this, context, this);
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule#isAppropriateFor(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget)
	 */
	public boolean isAppropriateFor(AnalysisTarget target) {
		if (!(target instanceof XMLFileAnalysisTarget)) {
			return false;
		}

		IResource resource = ((XMLFileAnalysisTarget)target).getResource();
		if (resource == null) {
			return false;
		}

		// Only files whose name ends in "-validation.xml" are audited, for example
		// "Login-validation.xml".
		return StringUtilities.matches("*-validation.xml", resource.getName());
	}

	/**
	 * Auditor class to analyze the field-validator element in a struts validation file
	 *
	 *
	 */
	public static class ActionFieldRevalidatedAuditor extends
			XMLConfigurationAuditor {
		/**
		 * Fields names in current struts xml document, each with the field element that first
		 * validated it
		 */
		private Map validatedFields;

		/**
		 * @param rule the audit rule for this auditor
		 * @param context
		 * @param item
		 */
		public ActionFieldRevalidatedAuditor(ActionFieldRevalidatedAuditRule rule,
				AnalysisContext context, AnalysisItem item) {
			// NODE_PARENTS makes this auditor visit field-validator elements nested in a field
			// element.
			super(context, item, "DOCTYPE validators", NODE_PARENTS);
			validatedFields = null;
		}

		/**
		 * Initializes class. Visits this node
		 *
		 * @param node the xml document to visit
		 * @return the result of the superclass visit
		 */
		public boolean visit(XMLDocument node) {
			// The map is recreated for each document, so repeated names are counted only within
			// one file. It is null outside a document visit.
			validatedFields = new HashMap();
			return super.visit(node);
		}

		/**
		 * Does any clean up
		 *
		 * @param node
		 */
		public void endVisit(XMLDocument node) {
			validatedFields = null;
		}

		/**
		 * checks this node for valid name attribute <field [name="value"]>
		 *
		 * @param node
		 */
		protected void visitConfigurationElement(XMLElement node) {
			XMLElement parent = (XMLElement)node.getParent();
			// The name comes from the enclosing field element, not from the field-validator
			// itself.
			String name = parent.getValue("name");
			// The field element that first validates a name is recorded, and every field-validator
			// of another field element with that name is reported with the name as parameter.
			// Several field-validators inside the same field are no repeat.
			Object field = validatedFields.get(name);
			if (field != null && field != parent) {
				createViolation(node, REVALIDATED_VIOLATION_ID, new String[] { name });
			} else {
				validatedFields.put(name, parent);
			}
		}
	}
}
