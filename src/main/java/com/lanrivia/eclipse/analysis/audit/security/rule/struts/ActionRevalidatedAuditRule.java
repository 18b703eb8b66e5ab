/*
 * For a file matching *-validation.xml, searches the whole Java project that holds it for any
 * other file with the same name and reports each one found. When DummyAnalyzer visits the XML
 * document, it starts a DisallowedFileCodeAuditor on the Java project. That auditor scans the
 * non-Java resources of the project, of each package fragment root and of each package fragment,
 * descending into folders and comparing every file name with the audited file. Violations are
 * added straight to the audit context at offset 0, naming the part of the file name before its
 * first hyphen.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.core.AuditContext;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditor;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.jdt.JDTAnalyzer;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.eclipse.analysis.utilities.StringUtilities;
import com.lanrivia.jlib.xml.XMLDocument;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;

/**
 * <p>
 * This rule audits struts validation files to check whether another
 * file with the same name exists elsewhere in the java project; such a
 * duplicate creates a violation
 * </p>
 *
 *
 *
 */
public class ActionRevalidatedAuditRule extends XMLFileAuditRule {

	/**
	 * Form field revalidated violation id
	 */
	protected static final String ACTION_REVALIDATED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.actionRevalidated.found";

	public boolean isAppropriateFor(AnalysisTarget target) {
        if (!super.isAppropriateFor(target)) {
            return false;
        }

        IResource resource = ((XMLFileAnalysisTarget)target).getResource();
        if (resource == null) {
            return false;
        }

        // For example, "Login-validation.xml" matches but "validation.xml" does not, so every
        // accepted name contains a hyphen, which parseActionName relies on.
        return StringUtilities.matches("*-validation.xml", resource.getName());
	}

	/**
	 * Creates the analyzer for this rule
	 *
	 * @param context
	 * @return AnalyzerImpl
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		// This analyzer does not inspect the XML content; it only starts the project search.
		return new DummyAnalyzer(this, context, this);
	}

	/**
	 * Escape hatch for use of {@link JDTAnalyzer}
	 *
	 *
	 */
	public static class DummyAnalyzer extends XMLFileAuditor {
		final ActionRevalidatedAuditRule rule;

		public DummyAnalyzer(ActionRevalidatedAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}

		/**
		 * Starts the project-wide search for duplicate files
		 *
		 * @param node the node to visit
		 * @return false
		 */
		public boolean visit(XMLDocument node) {
			AnalysisTarget target = getContext().getCurrentTarget();
			/*
			 * Get java project for project of resource
			 */
			IProject project = target.getResource().getProject();
			// Files in projects without the Java nature trigger no search and get no violation.
			if (JavaProject.hasJavaNature(project)) {
				/*
				 * Get java project for resource
				 */
				IJavaProject javaProject = JavaModelManager.getJavaModelManager()
						.getJavaModel().getJavaProject(target.getResource());
				// The search runs once for each audited document; the JDT walk calls back into the
				// visit methods below.
				new DisallowedFileCodeAuditor(rule, getContext()).beAcceptedBy(javaProject);
			}
			/* no need to visit child nodes */
			return false;
		}
	}

	public static class DisallowedFileCodeAuditor extends JDTAnalyzer {
		/**
		 * File which is not allowed to be in same package
		 */
		private IResource banned;

		public DisallowedFileCodeAuditor(ActionRevalidatedAuditRule rule, AnalysisContext context) {
			super(context, rule);
			// The audited file is fixed at construction and is compared with every file found
			// during the walk.
			banned = context.getCurrentTarget().getResource();
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jdt.core.IElementVisitor#visit(org.eclipse.jdt.core.IJavaElement)
		 */
		public boolean visit(IJavaProject project) {
			try {
				// If an element fails, its remaining resources are not checked, but returning true
				// keeps the walk going.
				Object[] resources = project.getNonJavaResources();
				for (int i = 0; i < resources.length; i++) {
					checkResource(resources[i]);
				}
			} catch (Exception ex) {
			}
			return true;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jdt.core.IElementVisitor#visit(org.eclipse.jdt.core.IJavaElement)
		 */
		public boolean visit(IPackageFragmentRoot fragmentRoot) {
		    try {
                // Same scan as for the project, applied to resources lying directly in a source or
                // library root.
                Object[] resources = fragmentRoot.getNonJavaResources();
                for (int i = 0; i < resources.length; i++) {
                    checkResource(resources[i]);
                }
            } catch (Exception ex) {
            }
			return true;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jdt.core.IElementVisitor#visit(org.eclipse.jdt.core.IJavaElement)
		 */
		public boolean visit(IPackageFragment fragment) {
			try {
				// Covers non-Java files inside package folders, such as a validation XML placed
				// next to the action classes.
				Object[] resources = fragment.getNonJavaResources();
				for (int i = 0; i < resources.length; i++) {
					checkResource(resources[i]);
				}
			} catch (Exception ex) {
			}
			return true;
		}

		/**
		 * Files are compared, folders are searched, and other objects are adapted to an IResource
		 * first; anything else is ignored.
		 */
		private void checkResource(Object object) throws CoreException {
			if (object instanceof IFile) {
				checkFile((IFile) object);
			} else if (object instanceof IFolder) {
				checkFolder((IFolder) object);
			} else if (object instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) object;
				IResource resource = adaptable
						.getAdapter(IResource.class);
				if (resource instanceof IFile) {
					checkFile((IFile) resource);
				} else if (resource instanceof IFolder) {
					checkFolder((IFolder) resource);
				}
			}
		}

		private void checkFolder(IFolder folder) throws CoreException {
			// Recursion covers nested folders at any depth.
			IResource[] children = folder.members();
			for (int i = 0; i < children.length; i++) {
				checkResource(children[i]);
			}
		}

		private void checkFile(IFile file) throws CoreException {
			String fileName = file.getName();
			// The walk also finds the audited file itself, which must not be reported. For
			// example, auditing src/a/Login-validation.xml reports src/b/Login-validation.xml.
			if (fileName.equals(banned.getName()) && !file.equals(banned)) {
				AuditContext context = (AuditContext)getContext();
				// Each duplicate adds its own violation at offsets 0 to 0, and the parameter is
				// taken from the audited file's name, not from the duplicate's.
				AuditViolationImpl violation = new AuditViolationImpl(ACTION_REVALIDATED_VIOLATION_ID, context, 0, 0, new String[] {parseActionName(banned)});
				context.addViolation(violation);
			}
		}
		
		private String parseActionName(IResource file) {
		    String name = file.getName();
		    // "Login-validation.xml" gives "Login", and "my-Login-validation.xml" gives "my".
		    return name.substring(0, name.indexOf('-'));
		}
	}
}
