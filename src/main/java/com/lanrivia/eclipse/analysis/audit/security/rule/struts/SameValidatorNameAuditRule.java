/*
 * Finds validators.xml files in which two validator elements declare the same name attribute. The
 * auditor visits validator elements inside validators, keeps the names seen so far in the current
 * document and reports each later repeat. The name set is created on first use and cleared at
 * endVisit, so names never carry over between documents.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;

import java.util.HashSet;
import java.util.Set;

public class SameValidatorNameAuditRule extends XMLFileAuditRule {

    protected static final String SAME_NAME_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.sameValidatorName.found";
    private static final String[] NODE_PARENTS = new String[] {
        "validator",
        "validators",
        null
    };

    public Analyzer createAnalyzer(AnalysisContext context) {
        return new SameValidatorNameAuditor(this, context, this);
    }

    public boolean isAppropriateFor(AnalysisTarget target) {
        if (! (target instanceof XMLFileAnalysisTarget)) {
            return false;
        }

        // The leading slash means the file must be named exactly validators.xml inside some
        // folder; a target named, for example, "my-validators.xml" does not match.
        return target.getName().endsWith("/validators.xml");
    }

    public static class SameValidatorNameAuditor extends XMLConfigurationAuditor {

        /**
         * Null between documents; it holds the first occurrence of each name seen in the current
         * document.
         */
        private Set validatorNames;

        final SameValidatorNameAuditRule rule;

        public SameValidatorNameAuditor(SameValidatorNameAuditRule rule, AnalysisContext context, AnalysisItem item) {
            super(context, item, "DOCTYPE validators", NODE_PARENTS);
            this.rule = rule;
            this.validatorNames = null;
        }

        protected void visitConfigurationElement(XMLElement node) {
            // Validators without a name attribute are ignored. For example, three validators named
            // "x" give two violations, on the second and the third, because only the first is
            // stored.
            String name = node.getValue("name");
            if (name != null) {
                // identify conflicts, and associate violation to the second conflict
                if (validatorNames == null) {
                    validatorNames = new HashSet();
                }
                if (validatorNames.contains(name)) {
                    createViolation(node, SAME_NAME_VIOLATION_ID, new String[] {
                        name
                    });
                } else {
                    validatorNames.add(name);
                }
            }
        }

        /**
         * Resetting here keeps names from this validators.xml from being treated as duplicates in
         * the next document.
         */
        public void endVisit(XMLDocument node) {
            validatorNames = null;
        }
    }
}
