/*
 * Reports uses of the non-short-circuit & and | operators where both operands are boolean. The
 * outer auditor picks out expressions from if, for, while and do conditions, return values, call
 * arguments, assignment right-hand sides and variable initializers. It feeds each one to a single
 * shared ExpressionAnalyser, which walks the expression and flags each matching infix expression
 * under the violation id stored on the auditor.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Audit rule to check for basic usage of binary comparison
 *  
 */
public class UsageOfBinaryComparisonAuditRule extends CompilationUnitAuditRule
{
	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new UsageOfBinaryComparisonCodeAuditor(this, context, this);
	}

	public static class UsageOfBinaryComparisonCodeAuditor extends SimpleViolationCodeAuditor
	{
		private ExpressionAnalyser expressionAnalyser;
		final UsageOfBinaryComparisonAuditRule rule;
		/**
		 * ExpressionAnalyser reads this through its auditor reference when it creates violations,
		 * so every report from this rule carries this one id.
		 */
		private final String USAGE_OF_BINARY_COMPARISON_VIOLATION_ID;

		public UsageOfBinaryComparisonCodeAuditor(UsageOfBinaryComparisonAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
			USAGE_OF_BINARY_COMPARISON_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.usageOfBinaryComparison.usage";
			// One analyser is built here and reused for every expression handed to it.
			expressionAnalyser = new ExpressionAnalyser(this, context, item);
		}

		public boolean visit(IfStatement node)
		{
			Expression e = node.getExpression();
			if(e == null) return true;
			e.accept(expressionAnalyser);
			return true;
		}
		
		public boolean visit(ForStatement node)
		{
			Expression e = node.getExpression();
			// A for statement may omit its condition, as in for(;;), and then there is nothing to
			// check.
			if(e != null)
				e.accept(expressionAnalyser);
			return true;
		}
		
		public boolean visit(WhileStatement node)
		{
			Expression e = node.getExpression();
			if(e == null) return true;
			e.accept(expressionAnalyser);
			return true;
		}
		
		public boolean visit(DoStatement node)
		{
			Expression e = node.getExpression();
			
			if(e == null) return true;
			e.accept(expressionAnalyser);
			return true;
		}
		
		public boolean visit(ReturnStatement node)
		{
			Expression e = node.getExpression();
			if(e != null)
				e.accept(expressionAnalyser);
			return true;		
		}
		
		public boolean visit(MethodInvocation node)
		{
			List arg = node.arguments();
			if(arg == null) return true;
			
			// Each argument is analysed here, which is why ExpressionAnalyser follows only a
			// call's receiver; in if (check(a & b)) the condition pass skips the argument, and
			// this loop reaches it.
			for(int i = 0; i < arg.size(); i++)
			{
				Expression tmp = (Expression) arg.get(i);
				tmp.accept(expressionAnalyser);
			}			
			
			return true;		
		}

		public boolean visit(Assignment node)
		{
			Expression e = node.getRightHandSide();
			if(e != null)
				e.accept(expressionAnalyser);
			return true;
		}
		
		public boolean visit(VariableDeclarationFragment node)
		{
			Expression e = node.getInitializer();			
			if(e != null)
				e.accept(expressionAnalyser);
			return true;
		}

		public static class ExpressionAnalyser extends SimpleViolationCodeAuditor
		{
			final UsageOfBinaryComparisonCodeAuditor auditor;

			public ExpressionAnalyser(UsageOfBinaryComparisonCodeAuditor auditor, AnalysisContext context, AnalysisItem item)
			{
				super(context, item);
				this.auditor = auditor;
			}

			/**
			 * InfixExpression.Operator.AND and OR are the single & and |, not && and ||; a & b
			 * with both operands boolean is recorded, while 3 & 5 passes because its operands are
			 * int.
			 */
			public boolean visit(InfixExpression node)
			{

				InfixExpression.Operator operator = node.getOperator();

				ITypeBinding left = node.getLeftOperand().resolveTypeBinding();
				ITypeBinding right = node.getRightOperand().resolveTypeBinding();

				if ((operator == InfixExpression.Operator.AND || operator == InfixExpression.Operator.OR)
						&& (ITypeBindingUtilities.isBoolean(left) && ITypeBindingUtilities.isBoolean(right)))
				{
					createViolation(node, auditor.USAGE_OF_BINARY_COMPARISON_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
				}

				// Returning true lets nested expressions be visited, so in (a & b) | c both the
				// outer and the inner expression are reported.
				return true;
			}

			/**
			 * The auditor checks the arguments of every call itself, so only the receiver is
			 * followed here.
			 */
			public boolean visit(MethodInvocation node)
			{
				Expression e = node.getExpression();
				if(e != null)
					e.accept(this);
				return false;
			}
		}
	}
}
