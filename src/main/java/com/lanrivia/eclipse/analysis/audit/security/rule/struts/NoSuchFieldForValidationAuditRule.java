/*
 * Reuses the traversal of Struts2ValidatorAuditor and supplies only the reporting step, which that
 * superclass calls back through validateFieldSets with a form name and a map of validated fields.
 * Every entry in the map becomes one violation, using the field name and form name as parameters.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.jlib.xml.XMLElement;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Reports the fields of a Struts validation file that are left over as validated fields without a match.
 * </p>
 */
public class NoSuchFieldForValidationAuditRule extends XMLFileAuditRule {

    protected static final String NO_SUCH_FIELD_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.noSuchFieldForValidation.found";

    public Analyzer createAnalyzer(AnalysisContext context) {
        return new NoSuchFieldForValidationAuditor(this, context, this);
    }

    public static class NoSuchFieldForValidationAuditor extends Struts2ValidatorAuditor {

        final NoSuchFieldForValidationAuditRule rule;

        protected NoSuchFieldForValidationAuditor(NoSuchFieldForValidationAuditRule rule, AnalysisContext context, AnalysisItem item) {
            super(context, item);
            this.rule = rule;
        }

        /**
         * Each key of validatedFields gives one violation, with parameters (formName, name),
         * placed at the element mapped from that key. An empty map reports nothing, and the report
         * order follows the map's key order.
         */
        protected void validateFieldSets(String formName, XMLElement validatorsNode, Set classFields, Map validatedFields) {
            Set keys = validatedFields.keySet();
            if (keys.size() > 0) {
                for (Iterator i = keys.iterator(); i.hasNext(); ) {
                    String name = (String) i.next();
                    XMLElement field = (XMLElement) validatedFields.get(name);

                    createViolation(field, NO_SUCH_FIELD_VIOLATION_ID, new String[] {
                        formName, name
                    });
                }
            }
        }
    }
}
