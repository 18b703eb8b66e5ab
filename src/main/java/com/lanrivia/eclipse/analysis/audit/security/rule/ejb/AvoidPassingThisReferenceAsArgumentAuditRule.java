package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.ThisExpression;

public class AvoidPassingThisReferenceAsArgumentAuditRule extends CompilationUnitAuditRule {

	/**
	 * This is an instance field, so the static auditor reads it through its rule reference.
	 */
	public final String VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.avoidPassingThisReferenceAsArgument.avoid"; //$NON-NLS-1$	
	
	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new AvoidPassingThisReferenceAsArgumentCodeAuditor(this, context, this);
	}

	/**
	 * Reports 'this' leaving a bean method either as a return value or as a call argument.
	 */
	private static class AvoidPassingThisReferenceAsArgumentCodeAuditor extends SimpleViolationCodeAuditor {
		final AvoidPassingThisReferenceAsArgumentAuditRule rule;
		public AvoidPassingThisReferenceAsArgumentCodeAuditor(AvoidPassingThisReferenceAsArgumentAuditRule rule,
															  AnalysisContext context,
															  AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}
		
		@Override
		public boolean visit(ReturnStatement node) {
			if(ASTUtils.isNodeInEjbBeanMethod(node)) {

				Expression exp = node.getExpression();
	
				// if the return statement does not explicitly return an expression
				// (i.e. return;) then this is not an error
				if(exp == null) {
					// A bare return has no children, so skipping them loses nothing.
					return false;
				}
	
				// the return statement explicitly returns an expression, now see if
				// that expression is an instance of a this expression (answers the question are we returning 'this').
				if(exp instanceof ThisExpression) {
					// Only a direct ThisExpression counts; "(this)" and "(Object) this" are other
					// node types and are not reported.
					createViolation(node, rule.VIOLATION_ID,
									AbstractAuditRule.EMPTY_PARAMETERS);
				}
			}
			// return true so that method invocations, which occur
			// as the expression of the return, get validated
			return true;
		}
		
		@Override
		public boolean visit(MethodInvocation node) {
			if(ASTUtils.isNodeInEjbBeanMethod(node)) {
				List arguments = node.arguments();
	
				if (arguments == null) return true;
	
				for (int i = 0; i < arguments.size(); i++) {
					Expression exp = (Expression) arguments.get(i);
	
					if (exp instanceof ThisExpression) {
	
						// createViolation runs once per 'this' argument, so foo(this, this) calls
						// it twice on the same node.
						createViolation(node, rule.VIOLATION_ID,
										AbstractAuditRule.EMPTY_PARAMETERS);
					}
				}
			}

			// return true so that nested nodes, such as the arguments, get validated
			return true;
		}
	}
}
