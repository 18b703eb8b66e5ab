/*
 * For each "*-validation.xml" file, the auditor strips that suffix to get an action name and
 * reports the file when no struts.xml declares an action with that name. It looks for
 * WEB-INF/struts.xml under each source folder of the owning Java project and scans each file it
 * finds with a fresh ActionFinder. The first match ends the check with no violation. If no source
 * folder matches, a single violation without parameters is added at position 0,0. Any Java model,
 * I/O or XML failure is logged and no violation is added.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditor;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.eclipse.analysis.utilities.StringUtilities;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;

public class NoActionForValidationAuditRule extends XMLFileAuditRule {

    protected static final String NO_ACTION_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.noActionForValidation.found";
    /**
     * A single path: action inside package inside struts, ending with null. It is used only by
     * ActionFinder when scanning struts.xml.
     */
    private static final String[] NODE_PARENTS = {
        "action", "package", "struts", null
    };

    public Analyzer createAnalyzer(AnalysisContext context) {
        return new NoActionForValidationAuditor(this, context, this);
    }

    public static class NoActionForValidationAuditor extends XMLFileAuditor {

        final NoActionForValidationAuditRule rule;

        public NoActionForValidationAuditor(NoActionForValidationAuditRule rule, AnalysisContext context, AnalysisItem item) {
            super(context, item);
            this.rule = rule;
        }

        /**
         * The name filter sits here rather than in an isAppropriateFor override. This method
         * returns false on every path, and the result of the check is recorded only as a
         * violation.
         */
        public boolean visit(XMLDocument node) {

            // verify that the current target is indeed a Struts validation file
            AnalysisTarget aTarget = getContext().getCurrentTarget();
            if (aTarget instanceof XMLFileAnalysisTarget) {

                final XMLFileAnalysisTarget target = (XMLFileAnalysisTarget) aTarget;
                final IResource resource = target.getResource();
                final String name = resource.getName();
                if (StringUtilities.matches("*-validation.xml", name)) {

                    // verify that the target has a java nature
                    // verify it is in a "source" entry of the classpath
                    // verify that the corresponding action is referenced in the struts.xml file
                    int endIndex = name.length() - "-validation.xml".length();
                    if (endIndex < 0)
                        endIndex = 0;
                    final String actionName = name.substring(0, endIndex);
                    final IProject project = target.getResource().getProject();
                    if (JavaProject.hasJavaNature(project)) {
                        IJavaProject javaProject = JavaModelManager.getJavaModelManager().getJavaModel().getJavaProject(target.getResource());
                        try {
                            IClasspathEntry[] cps = javaProject.getResolvedClasspath(true);
                            // A struts.xml without the action does not end the search; the loop
                            // moves on to the next source folder's file.
                            for (int i = 0; i < cps.length; i++) {
                                IClasspathEntry entry = cps[i];
                                if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                                    // search for the struts.xml file
                                    File file = searchConfigInClasspath(javaProject, entry);
                                    if (file != null && file.exists() && file.isFile()) {
                                        // the file exists
                                        final ActionFinder finder = new ActionFinder(this, getContext(), getAnalysisItem(), actionName);
                                        XMLDocument.fromFile(file).accept(finder);
                                        if (finder.found()) {
                                            return false;
                                        }
                                    }
                                }
                            }
                            // Reached when no source folder's struts.xml names the action,
                            // including when there is no struts.xml at all or no source folder.
                            AuditViolationImpl violation = new AuditViolationImpl(NO_ACTION_VIOLATION_ID, getContext(), 0, 0, AbstractAuditRule.EMPTY_PARAMETERS);
                            addViolation(violation);
                        } catch (JavaModelException e) {
                            Logger.log(e);
                        } catch (FileNotFoundException e) {
                            // log the exception and proceed
                            Logger.log(e);
                        } catch (IOException e) {
                            // log the exception and proceed
                            Logger.log(e);
                        } catch (XMLException e) {
                            // log the exception and proceed
                            Logger.log(e);
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Walks a struts.xml document only to set the found flag; it is built without a doctype
         * string and reports nothing itself.
         */
        private static class ActionFinder extends XMLConfigurationAuditor {

            final NoActionForValidationAuditor auditor;

            private boolean found;
            private final String actionName;

            public ActionFinder(NoActionForValidationAuditor auditor, AnalysisContext context, AnalysisItem item, String actionName) {
                super(context, item, null, NODE_PARENTS);
                this.auditor = auditor;
                this.found = false;
                this.actionName = actionName;
            }

            protected void visitConfigurationElement(XMLElement node) {
                // Once the flag is set, later elements are skipped. The name comparison is
                // case-sensitive, and an action without a name attribute never matches because
                // equals(null) is false.
                if (!found && ("action".equals(node.getTagName()))) {
                    if (actionName.equals(node.getValue("name"))) {
                        found = true;
                    }
                }
            }

            public boolean found() {
                return found;
            }
        }
    }

    /**
     * Search for a configuration file
     */
    private static File searchConfigInClasspath(IJavaProject javaProject, IClasspathEntry entry) {
        // Same path construction as in the validators rule, but it looks for WEB-INF/struts.xml.
        // With the project at /ws/app and entry /app/src, it checks
        // /ws/app/src/WEB-INF/struts.xml. It returns null when the project has no location or the
        // file is missing.
        IResource resource = javaProject.getResource();
        IPath location = javaProject.getResource().getLocation();
        File file = null;
        if (location == null) {
            return null;
        }

        if (location.isAbsolute()) {
            location = location.append(entry.getPath().removeFirstSegments(1));
        } else {
            location = resource.getWorkspace().getRoot().getRawLocation().append(entry.getPath());
        }

        // search for the struts.xml file
        location = location.append("WEB-INF").append("struts.xml");
        file = location.toFile();
        if (file.exists()) {
            return file;
        }

        return null;
    }
}
