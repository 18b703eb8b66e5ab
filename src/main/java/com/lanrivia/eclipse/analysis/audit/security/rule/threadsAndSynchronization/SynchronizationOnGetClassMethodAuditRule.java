/*
 * Reports synchronized blocks whose lock is a getClass() call on a type that is not final; there,
 * getClass() returns the runtime class, so subclass instances lock a different Class object. The
 * auditor keeps a stack with one entry per enclosing class, enum or record declaration. Each entry
 * is pushed on visit and popped in the matching endVisit, so peek gives the finality of the
 * innermost one. visit(SynchronizedStatement) reads that stack for unqualified calls and uses the
 * receiver's static type otherwise.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.assist.eclipse.core.util.BooleanStack;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.RecordDeclaration;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class SynchronizationOnGetClassMethodAuditRule extends CompilationUnitAuditRule {

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new SynchronizationOnGetClassMethodCodeAuditor(this, context, this);
	}

	public static class SynchronizationOnGetClassMethodCodeAuditor extends SimpleViolationCodeAuditor {

		private static final String VIOLATION_ID = "com.lanrivia.assist.eclipse.synchronizationOnGetClassMethod.getClass";
		/**
		 * The top entry is true when the innermost enclosing type declaration is final. Anonymous
		 * classes push nothing, so inside one the entry of the named type around it is used.
		 */
		private BooleanStack isFinal;
		final SynchronizationOnGetClassMethodAuditRule rule;
		private static final String GETCLASS_SIGNATURE="java.lang.Object.getClass()";
 
		public SynchronizationOnGetClassMethodCodeAuditor(SynchronizationOnGetClassMethodAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			isFinal = new BooleanStack();
		}
		
		@Override
		public boolean visit(TypeDeclaration node) {
			// Example: synchronized (getClass()) in class Foo finds false on top and is reported,
			// while the same block in final class Bar finds true and is not.
			if(Modifier.isFinal(node.getModifiers())) {
				isFinal.push(true);
			} else {
				isFinal.push(false);	
			}		
			return true;
		}	
		
		/**
		 * Every visit of a type pushes exactly one entry and its endVisit pops it, which keeps the
		 * stack in step across nested types.
		 */
		public void endVisit(TypeDeclaration node) {
			isFinal.pop();	
		}

		@Override
		public boolean visit(EnumDeclaration node) {
			// An enum is final unless a constant has a body of its own, which its binding tells.
			ITypeBinding binding = node.resolveBinding();
			isFinal.push(binding != null && Modifier.isFinal(binding.getModifiers()));
			return true;
		}

		public void endVisit(EnumDeclaration node) {
			isFinal.pop();
		}

		@Override
		public boolean visit(RecordDeclaration node) {
			// A record is always final.
			isFinal.push(true);
			return true;
		}

		public void endVisit(RecordDeclaration node) {
			isFinal.pop();
		}
		
		@Override
		public boolean visit(SynchronizedStatement node) {  
			Expression exp = node.getExpression();
			
			// Only a lock expression that is a method call is inspected, so synchronized
			// (Foo.class), a type literal, is never reported.
			if(exp != null && exp instanceof MethodInvocation) {
				MethodInvocation methodInvoc = (MethodInvocation) exp;
				Expression receiver = methodInvoc.getExpression();
				
				// An explicit receiver is judged by its static type. An unqualified getClass() is
				// judged by the innermost enclosing type declaration on the stack. A receiver or call
				// whose binding cannot be resolved is no Object.getClass() and is not reported.
				if((receiver != null && receiver.resolveTypeBinding() != null
						&& !Modifier.isFinal(receiver.resolveTypeBinding().getModifiers())) 
						|| (receiver == null && !isFinal.peek())) {
					// The finality test alone would accept any method call, such as synchronized
					// (getLock()). The signature comparison narrows it to Object.getClass().
					IMethodBinding methBind = methodInvoc.resolveMethodBinding();
			        String signature = methBind == null ? null : ASTNodeUtilities.computeSignature(methBind);
			        if(GETCLASS_SIGNATURE.equals(signature)) {
						createViolation(methodInvoc, VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
					}
				}
			}
				
			return true;
		}
	}
}
