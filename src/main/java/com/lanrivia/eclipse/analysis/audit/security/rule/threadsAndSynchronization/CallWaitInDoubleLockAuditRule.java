/*
 * Runs one MethodCodeAnalyser, configured for calls named wait and the callWaitInDoubleLocks
 * violation id, over each method body that exists, first setting its synchronized flag when the
 * method is declared synchronized. The flag is reset in a finally block, so it is cleared even if
 * the walk throws and never carries into the next method.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import java.lang.reflect.Modifier;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * The class CallWaitInDoubleLockAuditRule
 */
public class CallWaitInDoubleLockAuditRule extends CompilationUnitAuditRule {

    public Analyzer createAnalyzer(AnalysisContext context) {
        return new CallWaitInDoubleLockCodeAuditor(this, context, this);
    }

    /**
     * CallWaitInDoubleLockCodeAuditor
     */
    public static class CallWaitInDoubleLockCodeAuditor extends SimpleViolationCodeAuditor {

        private String CALL_WAIT_IN_DOUBLE_LOCK_VIOLATION_ID;
        /**
         * One analyser serves every method of the compilation unit; only its synchronized flag
         * changes between methods, and this auditor never changes its violation parameters after
         * construction.
         */
        private MethodCodeAnalyser methodCodeAnalyser;
        private String[] methodNames;

        public CallWaitInDoubleLockCodeAuditor(CallWaitInDoubleLockAuditRule rule, AnalysisContext context,
                AnalysisItem item) {
            super(context, item);
            
            CALL_WAIT_IN_DOUBLE_LOCK_VIOLATION_ID = "com.lanrivia.assist.eclipse.callWaitInDoubleLocks.call";
            methodNames = new String[]{"wait"};
            methodCodeAnalyser = new MethodCodeAnalyser(context, item);
            methodCodeAnalyser.setMethodNames(methodNames);
            methodCodeAnalyser.setViolationID(CALL_WAIT_IN_DOUBLE_LOCK_VIOLATION_ID);
            methodCodeAnalyser.setParamsForViolation(AbstractAuditRule.EMPTY_PARAMETERS);
        }
        
		@Override
		@SuppressWarnings("synthetic-access")
        public boolean visit(MethodDeclaration node) {

            Block bl = node.getBody();
            // A bodyless method is skipped before the flag is touched.
            if(bl == null)
            	return true;
            
            int modifiers = node.getModifiers();
            
            try {
	            if(Modifier.isSynchronized(modifiers))
	            {
	              methodCodeAnalyser.setIsSynchronized(true);
	            }
	            
	            if(bl != null)
	                bl.accept(methodCodeAnalyser); 
            }
            finally 
            {
                // Runs whether or not the method was synchronized, resetting the shared analyser
                // for the next method.
                methodCodeAnalyser.setIsSynchronized(false);

            }
            
            // Returning true lets the walk reach methods of nested and anonymous classes.
            return true;
        }
    }
}
