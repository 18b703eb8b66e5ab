/*
 * Audit rule that reports each password getter call found by PasswordDetectingCodeAuditor as a
 * password read from a file. The whole call expression is marked, and the message takes no
 * parameters.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

import org.eclipse.jdt.core.dom.MethodInvocation;

public class PasswordInFileAuditRule extends CompilationUnitAuditRule 
{
    protected static final String PASSWORD_IN_FILE_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.passwordInFile.found";

    public PasswordInFileAuditRule()
    {
        /* Do nothing */
    }
    /**
     * Creates an analyzer for this audit rule type.
     *  
     * @param context the context in which the analysis will be performed
     */
    public Analyzer createAnalyzer(AnalysisContext context) 
    { 
        return new PasswordInFileCodeAuditor(this, context, this);
    }

    public static class PasswordInFileCodeAuditor extends PasswordDetectingCodeAuditor 
    {
        final PasswordInFileAuditRule rule;
        
        public PasswordInFileCodeAuditor(PasswordInFileAuditRule rule, AnalysisContext context, AnalysisItem item) 
        {
            super(context, item);
            this.rule = rule;
        }

        protected void handlePasswordGetterNode(MethodInvocation node, String propName) 
        {
             createViolation(node, PASSWORD_IN_FILE_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
        }
    }
}
