/*
 * Audits classic Struts form-validation files by visiting form elements inside formset inside
 * form-validation. The superclass calls back getFormName and getValidatorFieldNames to identify
 * each form and the fields it validates, and passes a map to validateFieldSets. This class reports
 * one violation for each entry in that map.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NoSuchFormFieldForValidationAuditRule extends XMLFileAuditRule {

    protected static final String NO_SUCH_FIELD_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.noSuchFormFieldForValidation.found";
    /**
     * The path the superclass uses to find form elements: form inside formset inside
     * form-validation.
     */
    private static final String[] NODE_PARENTS = {
        "form", "formset", "form-validation"
    };

    public Analyzer createAnalyzer(AnalysisContext context) {
        return new NoSuchFormFieldForValidationAuditor(this, context, this);
    }


    public static class NoSuchFormFieldForValidationAuditor extends AbstractStrutsValidatorAuditor {

        final NoSuchFormFieldForValidationAuditRule rule;

        protected NoSuchFormFieldForValidationAuditor(NoSuchFormFieldForValidationAuditRule rule, AnalysisContext context, AnalysisItem item) {
            super(context, item, null, NODE_PARENTS);
            this.rule = rule;
        }

        /**
         * Every key in the map is reported with (formName, name). Because getValidatorFieldNames
         * maps each property to the form element, each violation for a form is placed on the form
         * element rather than on its field.
         */
        protected void validateFieldSets(String formName, XMLElement formNode, Set classFields, Map validatedFields) {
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

        /**
         * Form name identified by the name.
         */
        protected String getFormName(XMLElement node) {
            return node.getValue("name");
        }

        /**
         * Collects the property names of the field children of the form, each mapped to the form element.
         */
        protected Map getValidatorFieldNames(XMLElement node) {
            // For example, a form with field property="user" and field property="pass" gives
            // {user: form, pass: form}. Text and other non-element children, and field elements
            // without a property attribute, are skipped. Two fields with the same property
            // collapse into one key.
            Map fieldNames = new HashMap();

            XMLNode[] children = node.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof XMLElement) {
                    XMLElement child = (XMLElement) children[i];
                    if ("field".equals(child.getTagName())) {
                        String fieldName = child.getValue("property");
                        if (fieldName != null) {
                            fieldNames.put(fieldName, node);
                        }
                    }
                }
            }

            return fieldNames;
        }
    }
}
