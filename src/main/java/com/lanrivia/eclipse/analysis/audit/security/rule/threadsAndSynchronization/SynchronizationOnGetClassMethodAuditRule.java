package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.assist.eclipse.core.util.BooleanStack;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Flags synchronized(x.getClass()) when x's type is not final. Instances of different subclasses
 * return different Class objects, so they would lock different monitors.
 */
public class SynchronizationOnGetClassMethodAuditRule extends CompilationUnitAuditRule {

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new SynchronizationOnGetClassMethodCodeAuditor(this, context, this);
	}

	public static class SynchronizationOnGetClassMethodCodeAuditor extends SimpleViolationCodeAuditor {

		private static final String VIOLATION_ID = "com.lanrivia.assist.eclipse.synchronizationOnGetClassMethod.getClass";
		/**
		 * Holds the finality of each enclosing type declaration, with the innermost on top. Every
		 * push in visit must be matched by the pop in endVisit.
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
			if(Modifier.isFinal(node.getModifiers())) {
				// A final type cannot have subclasses, so its getClass() result is always the same
				// Class object.
				isFinal.push(true);
			} else {
				isFinal.push(false);	
			}		
			return true;
		}	
		
		public void endVisit(TypeDeclaration node) {
			isFinal.pop();	
		}
		
		@Override
		public boolean visit(SynchronizedStatement node) {  
			Expression exp = node.getExpression();
			
			if(exp != null && exp instanceof MethodInvocation) {
				MethodInvocation methodInvoc = (MethodInvocation) exp;
				Expression leftOperand = methodInvoc.getExpression();
				
				// An explicit receiver is judged by its static type. An unqualified getClass() is
				// judged by the innermost enclosing type declaration on the stack.
				if((leftOperand != null && !Modifier.isFinal(leftOperand.resolveTypeBinding().getModifiers())) 
						|| (leftOperand == null && !isFinal.peek())) {
					IMethodBinding methBind = methodInvoc.resolveMethodBinding();
			        String signature = ASTNodeUtilities.computeSignature(methBind);
			        // The check applies only to the getClass() inherited from Object, matched by
			        // its exact signature.
			        if(signature.equals(GETCLASS_SIGNATURE)) {
						createViolation(methodInvoc, VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
					}
				}
			}
				
			return true;
		}
	}
}
