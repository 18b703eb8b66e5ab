/*
 * Reports `synchronized` blocks whose lock expression names a field that is not declared final.
 * The rule's analyzer visits each `SynchronizedStatement` and resolves its lock expression to a
 * variable binding. It then looks up that field's declaration in the enclosing type. When the
 * declaration lacks `final`, it records a violation covering the whole block, with resolution
 * parameters for inserting the keyword next to the field's visibility modifier.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.CharacterRange;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class SynchronizationOnNonFinalFieldsAuditRule extends CompilationUnitAuditRule
{
	public Analyzer createAnalyzer(AnalysisContext context)
	{
		// The rule itself is passed twice, as the owning rule and as the analysis item.
		return new SynchronizationOnNonFinalFieldsCodeAuditor(this, context, this);
	}
	
	public static class SynchronizationOnNonFinalFieldsCodeAuditor extends SimpleViolationCodeAuditor
	{
		private final String VIOLATION_ID;
		
		final SynchronizationOnNonFinalFieldsAuditRule rule;
		
		/**
		 * Construct a new SynchronizationOnNonFinalFieldsCodeAuditor object.
		 *
		 * @param rule        an SynchronizationOnNonFinalFieldsAuditRule object
		 * @param context     the current context
		 * @param item        the item being analyzed
		 */
		public SynchronizationOnNonFinalFieldsCodeAuditor(SynchronizationOnNonFinalFieldsAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);

			this.rule = rule;
			this.VIOLATION_ID = "com.lanrivia.assist.eclipse.synchronizationOnNonFinalFields.nonFinal";
		}
		
		/**
		 * Visitor method for <code>SynchronizedStatement</code> nodes.
		 */
		public boolean visit(SynchronizedStatement node)
		{
			Expression exp = node.getExpression();
			if (exp == null)
			{
				// Returning true still lets the visitor descend into the block's body.
				return true;
			}

			// Locks that resolve to no variable binding, or to a non-field binding such as a local
			// or parameter, are skipped.
			IVariableBinding bindVar = ASTNodeUtilities.getVariableBinding(exp);
			if (bindVar != null && bindVar.isField())
			{
				TypeDeclaration typeDeclaration = ASTNodeUtilities.getEnclosingTypeDeclaration(node);
				FieldDeclaration field = ASTNodeUtilities.findFieldDeclaration(typeDeclaration, bindVar);
				// Only fields whose declaration is found in the enclosing type declaration are
				// checked.
				if (field == null)
				{
					return true;
				}
				if (!ASTNodeUtilities.isFinal(field))
				{
					int startPosForNode = node.getStartPosition();
					// The violation spans the whole statement, not just the lock; for example,
					// start 120 and length 40 give an end of 160.
					int endPosForNode = startPosForNode + node.getLength();
					AuditViolationImpl violation = new AuditViolationImpl(VIOLATION_ID, getContext(), startPosForNode, endPosForNode, AbstractAuditRule.EMPTY_PARAMETERS);
					
					CharacterRange range = getRangeOfVisibilityModifier(field);
					int startPosForReplace = range.getEndIndex();
					
					violation.setResolutionParameter("replacementStart", new Integer(startPosForReplace));
					violation.setResolutionParameter("replacementEnd", new Integer(startPosForReplace - 1));
					// An empty modifier range gets "final " with a trailing space, otherwise "
					// final" with a leading space to separate it from the modifier.
					violation.setResolutionParameter("replacementText", range.isEmpty() ? "final " : " final");
					
					addViolation(violation);
				}
			}
			// Returning true keeps visiting nested synchronized statements inside this block.
			return true;
		}	
	}
}
