package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.jlib.xml.XMLElement;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;

/**
 * <p>
 * This rule audits the struts configuration files to check if
 * action tags in the struts configuration files have their class
 * equivalent filed validated. The class must have a struts-validation.xml file
 * In the same package othwerwise this rule will create a violation
 * </p>
 *
 *
 *
 */
public class ActionNotValidatedAuditRule extends XMLFileAuditRule {

	/**
	 * Unvalidated rule's violation ID
	 */
	protected static final String UNVALIDATED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.actionNotValidated.found";

	/**
	 * Valid node parent structure
	 */
	private final static String[] NODE_PARENTS = new String[] { "action",
			"package", "struts", null };

	public boolean isAppropriateFor(AnalysisTarget target) {
		if (!(target instanceof XMLFileAnalysisTarget)) {
			return false;
		}

		// The target name must end in "/struts.xml", so a file such as "my-struts.xml" is not
		// audited.
		return target.getName().endsWith("/struts.xml");
	}

	/**
	 * Creates the analyzer for this rule
	 *
	 * @param context
	 * @return AnalyzerImpl
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ActionNotValidatedAuditor(this, context, this);
	}

	/**
	 * <p>This auditor audits the action tags in the struts configuration
	 * files for valid syntax</p>
	 */
	public static class ActionNotValidatedAuditor extends
			XMLConfigurationAuditor {
		/**
		 * Constructs a <code>ActionNotValidatedAuditor</code>
		 */
		public ActionNotValidatedAuditor(ActionNotValidatedAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			super(context, item, "DOCTYPE struts", NODE_PARENTS);
		}

		/**
		 * Checks the action tag's class has a validation file
		 *
		 * @param node xml element with action tag
		 */
		protected void visitConfigurationElement(XMLElement node) {
			String classValue = node.getValue("class");
			// Actions without a class attribute are not checked.
			if (classValue != null) {
				// Split at the last dot: "com.x.LoginAction" gives package "com.x" and class
				// "LoginAction". A name with no dot is looked up in the default package "".
				int dotIndex = classValue.lastIndexOf('.');
				String packageName = "";
				String className = classValue;
				if (dotIndex != -1) {
					packageName = classValue.substring(0, dotIndex);
					className = classValue.substring(dotIndex + 1, classValue
							.length());
				}

				if (!findClassValidation(packageName, className)) {
					createViolation(node, UNVALIDATED_VIOLATION_ID,
							new String[] { classValue });
				}
			}
		}


		/**
		 * given a full package and class name, return whether the given class
		 * has a validation xml file
		 *
		 * @param packageName class package name
		 * @param className class name
		 * @return whether the class is validated (if it has a struts
		 *         validation file)
		 */
		private boolean findClassValidation(String packageName, String className) {
			// The validation file must sit in the same folder as the class's resource and be named
			// className + "-validation.xml", e.g. "LoginAction-validation.xml".
			AnalysisTarget target = getContext().getCurrentTarget();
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
					/* Get class file with the given project */
					IType type = javaProject.findType(packageName, className);

					IResource resource;
					IContainer parent;
					// A type that cannot be found, or one with no resource or parent folder,
					// counts as unvalidated and is reported.
					if (type == null || (resource = type.getResource()) == null
							|| (parent = resource.getParent()) == null)
						return false;

					/*
					 * Get File of java file by appending the validation file to
					 * the java file name
					 */
					IFile file = parent.getFile(new Path(className
							+ "-validation.xml"));
					return file.exists();

				} catch (JavaModelException e) {
					Logger.log(e);
					// just return true to avoid marker creation
					return true;
				}
			}
			
			// Outside a Java project the class cannot be looked up, so it counts as unvalidated
			// and a violation is created.
			return false;
		}

	}
}
