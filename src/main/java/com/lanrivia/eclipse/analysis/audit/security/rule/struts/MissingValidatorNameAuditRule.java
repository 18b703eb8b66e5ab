/*
 * Checks Struts validation files (resource names matching "*-validation.xml") so that every
 * validator and field-validator element has a type attribute naming a known validator, and reports
 * it otherwise. A known name is one of the built-in types below or a name declared in a
 * validators.xml file found under WEB-INF in a source folder of the owning Java project. The
 * auditor builds the set of known names on its first type check in a document and clears it in
 * endVisit, so each document looks up its own validators.xml again.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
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
import com.lanrivia.jlib.xml.XMLNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.JavaProject;

public class MissingValidatorNameAuditRule extends XMLFileAuditRule {

    protected static final String MISSING_VALIDATOR_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.missingValidatorName.missing";
    /**
     * Each row starts with a tag and then lists its enclosing tags, ending with null: validator
     * inside validators, and field-validator inside field inside validators. The rows are passed
     * unchanged to the superclass constructor.
     */
    private static final String[][] NODE_PARENTS = new String[][] {
        {
            "validator",
            "validators",
            null
        },
        {
            "field-validator",
            "field",
            "validators",
            null
        }
    };

    /**
     * Built-in validator type names that are accepted even when no validators.xml is found; they
     * are copied into each document's set and never changed after static initialisation.
     */
    private static final Set PERMITTED_TYPES = new HashSet();

    static {
        PERMITTED_TYPES.add("required");
        PERMITTED_TYPES.add("requiredstring");
        PERMITTED_TYPES.add("int");
        PERMITTED_TYPES.add("long");
        PERMITTED_TYPES.add("short");
        PERMITTED_TYPES.add("double");
        PERMITTED_TYPES.add("date");
        PERMITTED_TYPES.add("expression");
        PERMITTED_TYPES.add("fieldexpression");
        PERMITTED_TYPES.add("email");
        PERMITTED_TYPES.add("url");
        PERMITTED_TYPES.add("visitor");
        PERMITTED_TYPES.add("conversion");
        PERMITTED_TYPES.add("stringlength");
        PERMITTED_TYPES.add("regex");
        PERMITTED_TYPES.add("conditionalvisitor");
    }

    public Analyzer createAnalyzer(AnalysisContext context) {
        // The rule is passed both as the owning rule and as the analysis item that violations are
        // attributed to.
        return new MissingValidatorNameAuditor(this, context, this);
    }

    public boolean isAppropriateFor(AnalysisTarget target) {
        if (!(target instanceof XMLFileAnalysisTarget)) {
            return false;
        }

        IResource resource = ((XMLFileAnalysisTarget) target).getResource();
        if (resource == null) {
            return false;
        }

        // Only the resource's file name is matched against the wildcard pattern; for example
        // "Login-validation.xml" qualifies, whatever folder it sits in.
        return StringUtilities.matches("*-validation.xml", resource.getName());
    }

    public static class MissingValidatorNameAuditor extends XMLConfigurationAuditor {

        /**
         * Null until the first type check in the current document. After that it holds the
         * built-in names plus the names declared in validators.xml.
         */
        private Set declaredValidators;

        final MissingValidatorNameAuditRule rule;

        public MissingValidatorNameAuditor(MissingValidatorNameAuditRule rule, AnalysisContext context, AnalysisItem item) {
            super(context, item, "DOCTYPE validators", NODE_PARENTS);
            this.rule = rule;
            this.declaredValidators = null;
        }

        protected void visitConfigurationElement(XMLElement node) {

            // When the type attribute is absent this is null, and contains(null) is false because
            // null is never added to the set, so the element is reported with a null parameter.
            String type = node.getValue("type");
            if (!checkTypeDeclared(type)) {
                createViolation(node, MISSING_VALIDATOR_VIOLATION_ID, new String[] {
                    type
                });
            }
        }

        /**
         * The first call for a document fills the set from PERMITTED_TYPES and from the name
         * attribute of each element child of validators.xml's validators element. For example, if
         * validators.xml declares name="zip", then type="zip" passes and type="zipcode" is
         * reported.
         */
        private boolean checkTypeDeclared(String type) {
            if (declaredValidators == null) {
                declaredValidators = new HashSet();
                declaredValidators.addAll(PERMITTED_TYPES);

                XMLDocument currentValidatorsConfig = findValidatorsFile();
                // When no validators.xml is found or it fails to load, only the built-in names are
                // accepted.
                if (currentValidatorsConfig != null) {
                    XMLNode[] children = currentValidatorsConfig.getChildNamed("validators").getChildren();
                    for (int i = 0; i < children.length; i++) {
                        if (children[i] instanceof XMLElement) {
                            XMLElement child = (XMLElement) children[i];
                            String name = child.getValue("name");
                            if (name != null) {
                                declaredValidators.add(name);
                            }
                        }
                    }
                }
            }

            if (declaredValidators != null) {
                return declaredValidators.contains(type);
            } else {
                return true;
            }
        }

        /**
         * Clearing the set here means the next document, possibly in another project, rebuilds it
         * from its own validators.xml instead of reusing names from this one.
         */
        public void endVisit(XMLDocument node) {
            declaredValidators = null;
        }

        /**
         * Looks up the validators.xml file in the source entries of the project
         * owning the current Struts validation file.
         */
        private final XMLDocument findValidatorsFile() {

            // Checks the target's type and file name again, then requires the Java nature. It
            // walks the resolved classpath and returns the parsed WEB-INF/validators.xml of the
            // first source entry where that path is an existing regular file. Java model, I/O and
            // XML parse failures are logged and give null.
            AnalysisTarget aTarget = getContext().getCurrentTarget();
            if (aTarget instanceof XMLFileAnalysisTarget) {

                // verify that the current target is indeed a Struts validation file
                final XMLFileAnalysisTarget target = (XMLFileAnalysisTarget) aTarget;
                final IResource resource = target.getResource();
                final String name = resource.getName();
                if (StringUtilities.matches("*-validation.xml", name)) {

                    // verify that the target has a java nature
                    // verify it is in a "source" entry of the classpath
                    final IProject project = target.getResource().getProject();
                    if (JavaProject.hasJavaNature(project)) {

                        IJavaProject javaProject = JavaModelManager.getJavaModelManager().getJavaModel().getJavaProject(target.getResource());
                        try {
                            // Passing true makes JDT skip classpath entries it cannot resolve
                            // instead of throwing for them.
                            IClasspathEntry[] cps = javaProject.getResolvedClasspath(true);
                            for (int i = 0; i < cps.length; i++) {
                                IClasspathEntry entry = cps[i];
                                // Only source folders are searched, in classpath order, so the
                                // first source folder that holds the file decides which
                                // declarations are used.
                                if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                                    // search for the validators.xml file
                                    File file = searchConfigInClasspath(javaProject, entry);
                                    if (file != null && file.exists() && file.isFile()) {
                                        // the file exists
                                        return XMLDocument.fromFile(file);
                                    }
                                }
                            }

                            return null;
                        } catch (JavaModelException e) {
                            Logger.log(e);
                            return null;
                        } catch (FileNotFoundException e) {
                            // log the exception and proceed
                            Logger.log(e);
                            return null;
                        } catch (IOException e) {
                            // log the exception and proceed
                            Logger.log(e);
                            return null;
                        } catch (XMLException e) {
                            // log the exception and proceed
                            Logger.log(e);
                            return null;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Search for a validators.xml file in the WEB-INF directory below the given classpath entry.
     */
    private static File searchConfigInClasspath(IJavaProject javaProject, IClasspathEntry entry) {
        // Builds sourceFolder/WEB-INF/validators.xml on disk. For an absolute project location,
        // the entry path loses its first segment (the project) and the rest is appended: a project
        // at /ws/app with entry /app/src gives /ws/app/src/WEB-INF/validators.xml. Otherwise the
        // workspace root's raw location is joined with the full entry path. The result is null
        // when the project has no location or the file does not exist.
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

        // search for the validators.xml file
        location = location.append("WEB-INF").append("validators.xml");
        file = location.toFile();
        if (file.exists()) {
            return file;
        }

        return null;
    }
}
