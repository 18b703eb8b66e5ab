/*
 * Reports each if statement whose condition resolves to a Boolean constant, flagging the condition
 * expression with the constant's text as the message argument. createAnalyzer supplies a fresh
 * visitor, whose visit(IfStatement) resolves the condition through ExpressionUtilities.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.deadCode;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;

/**
 * Audit rule for detecting if conditions that are evaluate to constants
 */
public class ConstantConditionAuditRule extends CompilationUnitAuditRule
{
	protected static final String CONSTANT_CONDITION_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.constantCondition.found";

	public static class ConstantConditionCodeAuditor extends SimpleViolationCodeAuditor
	{
		final ConstantConditionAuditRule rule;
		
		public ConstantConditionCodeAuditor(ConstantConditionAuditRule r, AnalysisContext analysisContext, AnalysisItem analysisItem)
		{
			super(analysisContext, analysisItem);
			rule = r;
		}

	 	public boolean visit(IfStatement node)
	 	{
	 		Expression expression = node.getExpression();
	 		Object value = ExpressionUtilities.resolveConstantExpressionValue(expression);
	 		
	 		// A null or non-Boolean result produces no report.
	 		if (value != null && value instanceof Boolean)
	 		{
	 			createViolation(expression, CONSTANT_CONDITION_VIOLATION_ID, new Object[] { value.toString() });	
	 		}
	 		
	 		// Returning true continues into both branches, so nested if statements are checked
	 		// too.
	 		return true;
	 	}
	}
	
	public Analyzer createAnalyzer(AnalysisContext analysisContext)
	{
		// The rule itself is also passed as the AnalysisItem that violations are reported against.
		return new ConstantConditionCodeAuditor(this, analysisContext, this);
	}
}
