/*
 * Reports casts that contradict the instanceof check guarding them. For each if statement whose
 * whole condition is an instanceof test, the auditor resolves the tested variable and the tested
 * type. It then walks the then branch with a CastChecker. The checker flags every cast of that
 * same variable to a type that is neither a subtype nor a supertype of the tested one.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.semanticErrors;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractCodeAuditor;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.Type;

public class UnknownCastAuditRule extends CompilationUnitAuditRule
{
	protected static final String	UNKNOWN_VIOLATION_ID	= "com.lanrivia.assist.eclipse.audit.unknownCast.found";

	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new UnknownCastAuditor(this, context);
	}

	public static class UnknownCastAuditor extends AbstractCodeAuditor
	{
		final UnknownCastAuditRule	rule;

		public UnknownCastAuditor(UnknownCastAuditRule rule, AnalysisContext context)
		{
			super(context, rule);
			this.rule = rule;
		}

		/**
		 * Visit IfStatement whose condition is an instanceof check, and look in the
		 * then-branch for casts of the checked variable to an unrelated type.
		 * 
		 * @param node
		 * @return true to continue traversal, false to abort.
		 */
		public boolean visit(IfStatement node)
		{
			Expression exp = node.getExpression();
			// A condition that merely contains instanceof, such as one joined with &&, is not
			// examined, and the else branch is never checked.
			if(exp instanceof InstanceofExpression)
			{
				InstanceofExpression inst = (InstanceofExpression) exp;
				Type typeNode = inst.getRightOperand();
				Expression left = inst.getLeftOperand();
				ITypeBinding type = typeNode.resolveBinding();
				IVariableBinding var = ASTNodeUtilities.getVariableBinding(left);
				// An unresolved type, or a left side with no variable binding, skips this if;
				// returning true still lets nested ifs be audited with their own checkers.
				if(type == null || var == null) return true;
				node.getThenStatement().accept(new CastChecker(this, getContext(), var, type));
			}
			return true;
		}

		private static class CastChecker extends SimpleViolationCodeAuditor
		{
			private IVariableBinding	variable;

			private ITypeBinding		checkedType;
			final UnknownCastAuditor	auditor;

			public CastChecker(UnknownCastAuditor auditor, AnalysisContext context, IVariableBinding variable, ITypeBinding checkedType)
			{
				super(context, auditor.rule);
				this.auditor = auditor;
				this.variable = variable;
				this.checkedType = checkedType;
			}

			public boolean visit(CastExpression node)
			{
				IVariableBinding binding = ASTNodeUtilities.getVariableBinding(node.getExpression());
				ITypeBinding type = node.getType().resolveBinding();
				if(binding != null && type != null)
				{
					// Variables are matched by binding, so a different variable that shares the
					// name is ignored.
					if(binding.equals(variable))
					{
						// Subtyping in either direction is accepted. After o instanceof String,
						// (CharSequence) o and (String) o pass, but (Integer) o is reported with
						// parameters (o, String, Integer).
						if(!ITypeBindingUtilities.isTypeOrSubtype(checkedType, type) && !ITypeBindingUtilities.isTypeOrSubtype(type, checkedType))
						{
							createViolation(node, UNKNOWN_VIOLATION_ID, new Object[]{variable.getName(), checkedType.getName(), type.getName()});
						}
					}
				}
				return true;
			}

		}

	}
}
