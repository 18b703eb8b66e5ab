/*
 * Reports every call to a method named sleep made inside a synchronized statement or inside a
 * synchronized method. A BooleanStack tracks open synchronized statements, with one push on entry
 * and one pop on exit, while a flag tracks whether the current method, or an enclosing one, is
 * declared synchronized. A call is reported when either says it runs under a lock.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.core.util.BooleanStack;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import java.lang.reflect.Modifier;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SynchronizedStatement;

/**
 * The class CallSleepInLockAuditRule
 */
public class CallSleepInLockAuditRule extends CompilationUnitAuditRule {

    public Analyzer createAnalyzer(AnalysisContext context) {
        return new CallSleepInLockCodeAuditor(context, this);
    }

    /**
     * CallSleepInLockCodeAuditor
     */
    public static class CallSleepInLockCodeAuditor extends SimpleViolationCodeAuditor {

        /**
         * Only its size is read, so the pushed value does not matter; the size is the number of
         * synchronized statements currently enclosing the walk.
         */
        private BooleanStack lockCounter;
        /**
         * Set on entering a synchronized method and cleared on leaving one, unless that one is
         * declared inside another synchronized method. A non-synchronized method neither sets nor
         * clears it, so a method declared inside a synchronized one still sees true.
         */
        private boolean isSyncronisedMethod;
        private String CALL_SLEEP_LOCK_VIOLATION_ID = "com.lanrivia.assist.eclipse.callSleepInLocks.call";

        /**
         * @param context the context in which this analyser is used
         * @param item the item being analysed
         */
        public CallSleepInLockCodeAuditor(AnalysisContext context, AnalysisItem item) {
            super(context, item);
            
            isSyncronisedMethod = false;
            lockCounter = new BooleanStack();
        }

        /**
         * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodDeclaration)
         */
        @Override
        public boolean visit(MethodDeclaration node) {
            int modifiers = node.getModifiers();
            if(Modifier.isSynchronized(modifiers))
                isSyncronisedMethod = true;
            
            return true;
        }

        /**
         * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SynchronizedStatement)
         */
        @Override
        public boolean visit(SynchronizedStatement node) {
            // Pushed before the lock expression and body are visited, so a sleep call in either is
            // reported.
            lockCounter.push(true);
            return true;
        }
        
        /**
         * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodInvocation)
         */
        @Override
		@SuppressWarnings("synthetic-access")
        public boolean visit(MethodInvocation node) {
            SimpleName name = node.getName();
            
			// Matched by simple name only, with no binding check, so Thread.sleep,
			// TimeUnit.SECONDS.sleep and any user method named sleep are all reported.
			if(name.getIdentifier().equals("sleep"))
            {
                // E.g. in a plain method, sleep inside synchronized (o) { } sees size 1 and is
                // reported; in a synchronized method with no such block the flag alone reports it.
                if(isSyncronisedMethod || (lockCounter.size() >= 1))
                {
                    createViolation(node, CALL_SLEEP_LOCK_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
                }
            }
            return true;
        }

        /**
         * @see org.eclipse.jdt.core.dom.ASTVisitor#endVisit(org.eclipse.jdt.core.dom.SynchronizedStatement)
         */
        @Override
        public void endVisit(SynchronizedStatement node) {
            // Balances the push in visit, so the stack is empty again once every synchronized
            // statement is left.
            lockCounter.pop();
        }

        /**
         * @see org.eclipse.jdt.core.dom.ASTVisitor#endVisit(org.eclipse.jdt.core.dom.MethodDeclaration)
         */
        @Override
        public void endVisit(MethodDeclaration node) {
            int modifiers = node.getModifiers();
            if(Modifier.isSynchronized(modifiers))
                isSyncronisedMethod = false;
            // E.g. a synchronized outer() holding an anonymous class with a synchronized run():
            // leaving run() clears the flag, then this loop finds outer() among the ancestors and
            // sets it again.
            for(ASTNode parent = node.getParent(); parent != null; parent = parent.getParent())
                if(parent instanceof MethodDeclaration && Modifier.isSynchronized(((MethodDeclaration) parent).getModifiers()))
                    isSyncronisedMethod = true;
        }
    }
}
