package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;

/**
 * Auditor of Struts 2 validation files (<it>Name</it>-validation.xml or <it>Name</it>-<it>alias</it>-validation.xml): the form is the class
 * <it>Name</it>.java beside the file, and the validated fields are the field elements of the
 * validators element.
 */
public abstract class Struts2ValidatorAuditor extends AbstractStrutsValidatorAuditor {

	private static final String VALIDATION_SUFFIX = "-validation.xml";

	private static final String[] NODE_PARENTS = { "validators", null };

	/**
	 * Constructs a <code>Struts2ValidatorAuditor</code>
	 *
	 * @param context the analysis context
	 * @param item the analysis item
	 */
	protected Struts2ValidatorAuditor(AnalysisContext context, AnalysisItem item) {
		super(context, item, "DOCTYPE validators", NODE_PARENTS);
	}

	/**
	 * The form name is the current file's name before its first '-'.
	 *
	 * @param formNode the validators element
	 * @return form name, or null when the file is not a validation file
	 */
	protected String getFormName(XMLElement formNode) {
		AnalysisTarget target = getContext().getCurrentTarget();
		if (!(target instanceof XMLFileAnalysisTarget))
			return null;
		IResource resource = ((XMLFileAnalysisTarget) target).getResource();
		// A file whose name does not end in "-validation.xml" has no form, so the auditor reports
		// nothing for it.
		if (resource == null || !resource.getName().endsWith(VALIDATION_SUFFIX))
			return null;
		String name = resource.getName();
		// The suffix holds a '-', so indexOf never returns -1 here: "Login-validation.xml" and
		// "Login-edit-validation.xml" both give "Login", and "-validation.xml" gives "".
		return name.substring(0, name.indexOf('-'));
	}

	/**
	 * Maps the name of each field child of the validators element to that field element.
	 *
	 * @param node the validators element
	 * @return a mutable map of field names to their {@link XMLElement}
	 */
	protected Map getValidatorFieldNames(XMLElement node) {
		// Only direct children are read; a second field with the same name replaces the first in
		// the map.
		Map fieldNames = new HashMap();
		XMLNode[] children = node.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof XMLElement) {
				XMLElement child = (XMLElement) children[i];
				String fieldName = child.getValue("name");
				if ("field".equals(child.getTagName()) && fieldName != null)
					fieldNames.put(fieldName, child);
			}
		}
		return fieldNames;
	}
}
