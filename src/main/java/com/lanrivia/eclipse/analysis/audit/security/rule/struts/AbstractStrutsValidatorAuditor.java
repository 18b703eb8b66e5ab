package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.util.ASTParsingUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.jlib.xml.XMLElement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;

/**
 * <p>
 * Auditor to check whether fields in struts forms are all being validated. The
 * validation fields must match the fields specified in the java class or be
 * specifically not validated <it>field name="..."</it> field in the java
 * class.
 *
 *
 */
public abstract class AbstractStrutsValidatorAuditor extends
		XMLConfigurationAuditor {

	/**
	 * Constructs a <code>AbstractStrutsValidatorAuditor</code>
	 *
	 * @param context the analysis context
	 * @param item the analysis item
	 * @param doctype the correct DTD doctype for the file this auditor audits
	 * @param nodeParents an array of names of the correct parent nodes in order
	 *            (farther up the chain first)
	 */
	protected AbstractStrutsValidatorAuditor(AnalysisContext context,
			AnalysisItem item, String doctype, String[] nodeParents) {
		super(context, item, doctype, nodeParents);
	}

	/**
	 * method to walk the xml elements of a struts validation section
	 * to add any extra fields not validated
	 * @param node the node that contains a struts form section
	 */
	protected void visitConfigurationElement(XMLElement node) {
		/* Form name */
		String formName = getFormName(node);
		if (formName == null) //if we do not have a form node
			return;

		/* Get a list of all the class field names */
		Set classFields = getClassFieldNames(node);

		/* Find all field names from the validator element */
		Map validatedFields = getValidatorFieldNames(node);

		/*
		 * Set of matches; calculate fields in both class and validator file so
		 * that they can be removed from the both sets of fields
		 */
		Set matches = new HashSet();
		// Matches are gathered first and removed in a second loop, because removing from
		// classFields while iterating over it would throw ConcurrentModificationException. The map
		// from getValidatorFieldNames must be mutable, since entries are removed from it.
		for (Iterator i = classFields.iterator(); i.hasNext();) {
			String name = (String) i.next();
			if (validatedFields.containsKey(name)) {
				matches.add(name);
			}
		}

		/* remove matching fields from both field maps */
		for (Iterator i = matches.iterator(); i.hasNext();) {
			String match = (String) i.next();
			validatedFields.remove(match);
			classFields.remove(match);
		}

		// Example: class fields {a, b, c} and validator entries {b=true, d=false} leave
		// classFields {a, c} and validatedFields {d=false}. Names present on both sides are
		// dropped whatever their boolean.
		validateFieldSets(formName, node, classFields, validatedFields);
	}

	/**
	 * sub class that implements this method will validate the field names that
	 * are different between the class field list and the validator field list
	 *
	 * @param formName the name of the struts form for this audit
	 * @param node the node that contains a struts form section
	 * @param classFields the set of class fields not validated/marked as not
	 *            validated
	 * @param validatedFields the fields map of validated/not validated field
	 *            names that are not present in the classFields
	 */
	protected abstract void validateFieldSets(String formName, XMLElement node,
			Set classFields, Map validatedFields);

	/**
	 * sub-class that implements this method will return a map of field names to
	 * a boolean indicating whether a field has a validation element present in
	 * the validation xml file. This field will be true when they are "validated"
	 * and false for "notvalidated"
	 *
	 * @param node the node that contains a struts form section
	 * @return map of fields to a boolean indicating whether a field has a
	 *         validation element present in the validation xml file
	 */
	protected abstract Map getValidatorFieldNames(XMLElement node);

	/**
	 * Method to get form name from a form element
	 *
	 * @param formNode the form node
	 * @return form name
	 */
	protected abstract String getFormName(XMLElement formNode);

	/**
	 * Method to get a list of all field names in a struts form; this includes
	 * all reference types, and non-static type fields.
	 *
	 * @param node the xml node containing a form tag
	 * @return list of field names in a struts form class
	 */
	private Set getClassFieldNames(XMLElement node) {
		Set fieldNames = new HashSet();

		AnalysisTarget aTarget = getContext().getCurrentTarget();
		// Only XML targets can locate the form's Java file, so any other target yields an empty
		// set, as does a missing form name.
		if (!(aTarget instanceof XMLFileAnalysisTarget))
			return fieldNames;

		XMLFileAnalysisTarget target = (XMLFileAnalysisTarget) aTarget;
		String formName = getFormName(node);

		if (formName == null)
			return fieldNames;

		ITypeBinding type = findFormType(target, formName);
		if (type != null) {
			// Only fields declared in the form class itself are collected; inherited fields are
			// not included and static fields are skipped.
			IVariableBinding[] fields = type.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				IVariableBinding field = fields[i];

				//TODO: do not check inherited superclass fields?
				//TODO: do not check inherited interface fields?
				if (!Modifier.isStatic(field.getModifiers())) {
					fieldNames.add(field.getName());
				}
			}
		}

		return fieldNames;
	}

	/**
	 * Resolves the type binding of the given class
	 *
	 * @param target
	 * @param formName
	 * @return {@link ITypeBinding} of the given type
	 */
	private static ITypeBinding findFormType(XMLFileAnalysisTarget target,
			String formName) {
		// The form's source is expected in the same folder as the XML file, named formName +
		// ".java", so formName is used as a simple class name without a package.
		IResource resource;
		IContainer parent;
		if ((resource = target.getResource()) == null
				|| (parent = resource.getParent()) == null)
			return null;

		/*
		 * Get File of java file by appending the package fragment to the java
		 * file name
		 */
		IFile file = parent.getFile(new Path(formName + ".java"));
		/*
		 * Get java project for project of resource
		 */
		IProject project = target.getResource().getProject();
		if (JavaProject.hasJavaNature(project)) {
			/*
			 * Get java project for resource
			 */
			IJavaProject javaProject = JavaModelManager.getJavaModelManager()
					.getJavaModel().getJavaProject(target.getResource());

			try {
				// A file off the classpath, a folder that is not a package fragment, or an unknown
				// type all give null, which leaves the field set empty.
				if (!javaProject.isOnClasspath(file)) {
					return null;
				}

				// The package name is taken from the XML file's folder, so the form class must be
				// in that package.
				IPackageFragment fragment = javaProject.findPackageFragment(parent
						.getFullPath());
				if (fragment == null) {
					return null;
				}
				String packageName = fragment.getElementName();

				IType type = javaProject.findType(packageName, formName);
				if (type == null) {
					return null;
				}
				// Binary types are parsed from their class file, source types from their
				// compilation unit.
				CompilationUnit cu = type.isBinary() ? ASTParsingUtilities
						.parse(type.getClassFile()) : ASTParsingUtilities
						.parse(type.getCompilationUnit());
				if (cu == null) {
					return null;
				}

				return ASTUtils.resolveTypeBinding(cu, packageName + "."
						+ formName);
			} catch (JavaModelException e) {
				// Model errors are logged and treated like a missing class instead of ending the
				// audit.
				Logger.log(e);
				return null;
			}
		}

		return null;
	}

	//adjust position to be outside the opening xml tag
	protected void createViolation(XMLElement node, String violationId,
			String[] parameters) {
		// Start and end are the same offset, so the violation marks a single point just before the
		// element's source position.
		int startIndex = node.getSourcePosition() - 1;

		//TODO: adjust endIndex by length of the name of the node (endTag('/>' vs '>'))
		createViolation(startIndex, startIndex, violationId, parameters);
	}
}
