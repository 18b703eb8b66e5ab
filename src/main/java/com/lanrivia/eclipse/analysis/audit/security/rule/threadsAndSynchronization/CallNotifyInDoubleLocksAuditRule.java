/*
 * Runs one MethodCodeAnalyser, configured for calls named notify and notifyAll and the
 * callNotifyInDoubleLocks violation id, over each method body. Before walking a body the auditor
 * hands the analyser the method's name through setParamsForViolation and, for a method declared
 * synchronized, sets its synchronized flag; both are reset after the walk so they do not carry
 * into the next method.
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
 * The class CallNotifyInDoubleLocksAuditRule
 */
public class CallNotifyInDoubleLocksAuditRule extends CompilationUnitAuditRule {

    public Analyzer createAnalyzer(AnalysisContext context) {
        return new CallNotifyInDoubleLocksCodeAuditor(this, context, this);
    }

    /**
     * CallNotifyInDoubleLocksCodeAuditor
     */
    public static class CallNotifyInDoubleLocksCodeAuditor extends SimpleViolationCodeAuditor {

        /**
         * One analyser serves every method of the compilation unit, so its per-method settings
         * must be reset after each body.
         */
        private MethodCodeAnalyser methodCodeAnalyser;
        private String[] methodNames;
        private String CALL_NOTIFY_IN_DOUBLE_LOCK_VIOLATION_ID;

        public CallNotifyInDoubleLocksCodeAuditor(CallNotifyInDoubleLocksAuditRule rule, AnalysisContext context,
                AnalysisItem item) {
            super(context, item);
            
            methodNames = new String[]{"notify", "notifyAll"};
            CALL_NOTIFY_IN_DOUBLE_LOCK_VIOLATION_ID = "com.lanrivia.assist.eclipse.callNotifyInDoubleLocks.call";
            methodCodeAnalyser = new MethodCodeAnalyser(context, item);
            methodCodeAnalyser.setMethodNames(methodNames);
            methodCodeAnalyser.setViolationID(CALL_NOTIFY_IN_DOUBLE_LOCK_VIOLATION_ID);
            methodCodeAnalyser.setParamsForViolation(AbstractAuditRule.EMPTY_PARAMETERS);
            
        }
        
		@Override
		@SuppressWarnings("synthetic-access")
        public boolean visit(MethodDeclaration node) {

              Block bl = node.getBody();
              
              int modifiers = node.getModifiers();
              methodCodeAnalyser.setParamsForViolation(new String[]{node.getName().getIdentifier()});
              // Only the method's own synchronized modifier is consulted here.
              if(Modifier.isSynchronized(modifiers))
              {
                methodCodeAnalyser.setIsSynchronized(true);
              }
              
              // A method without a body still gets its settings set and reset, but nothing is
              // walked.
              if(bl != null)
                  bl.accept(methodCodeAnalyser); 
              
              // Not in a finally block, so these resets run only if the walk returns normally.
              methodCodeAnalyser.setIsSynchronized(false);
              methodCodeAnalyser.setParamsForViolation(AbstractAuditRule.EMPTY_PARAMETERS);
              // Returning true lets the walk reach methods of nested and anonymous classes, each
              // configured afresh here.
              return true;
        }
    }
}
