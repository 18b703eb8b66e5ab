package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Reports File.exists() calls that sit inside the condition of an if statement.
 */
public class UnatomicFileOperationsAuditRule extends CompilationUnitAuditRule
{
	protected static final String   UNATOMIC_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.unatomicFileOperations.found";

	/**
	 * Creates the <code>Analyzer</code> that will be used to locate unatomic file operations.
	 *
	 * @param context an <code>AnalysisContext</code> value
	 *
	 * @return an <code>Analyzer</code> value
	 */
	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new UnatomicFileOperationsAuditor(this, context);
	}

	/**
	 * Visitor that reports <code>File.exists()</code> checks used as the condition of an if statement.
	 */
	public static class UnatomicFileOperationsAuditor extends SimpleViolationCodeAuditor
	{
		final UnatomicFileOperationsAuditRule rule;
		
		/**
		 * Construct a new UnatomicFileOperationsAuditor object.
		 *
		 * @param rule        an UnatomicFileOperationsAuditRule object
		 * @param context     the current context
		 */
		public UnatomicFileOperationsAuditor(UnatomicFileOperationsAuditRule rule, AnalysisContext context)
		{
			super(context, rule);
			this.rule = rule;
		}

		/**
		 * Check <code>MethodInvocation</code> nodes.
		 *
		 * @param node a <code>MethodInvocation</code> value
		 *
		 * @return a <code>boolean</code> value
		 */
		public boolean visit(MethodInvocation node)
		{
			IMethodBinding binding = node.resolveMethodBinding();
			if (binding == null)
			{
				// An unresolved call is reported as incomplete bindings but visiting continues.
				addIncompleteBindingsViolation();
				return true;
			}
			final String invocationSignature = ASTNodeUtilities.computeSignature(binding);
			if ("java.io.File.exists()".equals(invocationSignature))
			{
				// Climb to the nearest enclosing if statement, keeping child as that if
				// statement's direct child on the path.
				ASTNode child = node;
				ASTNode parent = child.getParent();
				while (parent != null && ! (parent instanceof IfStatement))
				{
					child = parent;
					parent = child.getParent();
				}
				if (parent instanceof IfStatement)
				{
					IfStatement statement = (IfStatement) parent;
					// Identity check: only calls inside the condition count; a call in the then or
					// else branch has a branch statement as child and is skipped.
					if (statement.getExpression() == child)
					{
						createViolation(node, UNATOMIC_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
					}
				}
			}
			
			return true;					
		}
	}
}
