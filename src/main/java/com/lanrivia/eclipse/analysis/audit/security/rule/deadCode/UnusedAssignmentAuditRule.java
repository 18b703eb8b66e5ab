/*
 * Flags local variables whose written value is never read, and plain assignments that overwrite a
 * value nobody has read yet. The visitor gives each method declaration and each try, if, while and
 * for statement its own scope map, from variable binding to the node that last wrote it.
 * Initialized declarations, parameters and assignments tag the nearest scope, and reads remove
 * tags from that scope and every enclosing one. When a method ends, tags left in its map for
 * non-parameters become unused violations. Maps of inner statements are dropped without a report.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.deadCode;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.debug.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Find assignments to a local variable that don't get used.
 */
public class UnusedAssignmentAuditRule extends CompilationUnitAuditRule
{
	/**
	 * Reported when a method ends, at the declaration or assignment whose tag no read ever
	 * cleared.
	 */
	protected static final String UNUSED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.unusedAssignment.unused";
	/**
	 * Reported when a plain '=' overwrites a still-tagged value without reading it.
	 */
	protected static final String REASSIGNED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.unusedAssignment.reassigned";

	public Analyzer createAnalyzer(AnalysisContext analysisContext)
	{
		return new UnusedAssignmentAuditor(this, analysisContext);
	}

	/**
	 * Walks an expression and records whether any simple name in it resolves to the given variable
	 * binding.
	 */
	public static class RightHandValidator extends ASTVisitor
	{
		public RightHandValidator(UnusedAssignmentAuditRule r, IVariableBinding binding)
		{
			rule = r;
			containsVariable = false;
			varBinding = binding;
		}

		public boolean containsVariable()
		{
			return containsVariable;
		}

		public boolean visit(SimpleName node)
		{
			// Once a match is found, later names are not resolved.
			if (containsVariable)
			{
				return false;
			}
			IBinding binding = node.resolveBinding();
			// An unresolved name (null binding) never matches.
			if (binding != null && varBinding.equals(binding))
			{
				containsVariable = true;
			}
			return true;
		}
		
		// Don't visit innerclasses
		public boolean visit(MethodDeclaration node)
		{
			return false;
		}
		
		// Don't visit innerclasses
		public boolean visit(TypeDeclaration node)
		{
			return false;
		}

		private final IVariableBinding varBinding;

		private boolean containsVariable;
		final UnusedAssignmentAuditRule rule;
	}

	// possible parents... MethodDeclaration, TryStatement, IfStatement,
	// WhileStatement, ForStatement
	public static class UnusedAssignmentAuditor extends SimpleViolationCodeAuditor
	{
		/**
		 * A new auditor comes from each createAnalyzer call, so its scope maps start empty.
		 */
		public UnusedAssignmentAuditor(UnusedAssignmentAuditRule r, AnalysisContext analysisContext)
		{
			super(analysisContext, r);
			rule = r;
			taggedVariablesMap = new HashMap();
		}

		// If the assignment is of a local variable, tag it. If it is already
		// tagged and the assignment is a plain '=' whose right hand side does
		// not use the old value, add a reassigned violation instead.
		public boolean visit(Assignment node)
		{
			Expression exp = node.getLeftHandSide();
			IVariableBinding binding = ASTNodeUtilities.getVariableBinding(exp);
			if (binding != null)
			{
				// Fields are never tagged, so only locals and parameters can be reported.
				if (!binding.isField())
				{
					ASTNode block = getParentBlock(node);
					// An assignment with no enclosing method, try, if, while or for statement,
					// such as one in an initializer block, is not tracked.
					if (block == null)
					{
						return true;
					}
					// Only the nearest scope is consulted, so with int x = 1; if (c) { x = 2; }
					// the inner write is tagged in the if map, which is later dropped, and
					// produces no reassigned report.
					Map currentTaggedVariables = (Map) taggedVariablesMap.get(block);
					if (currentTaggedVariables != null)
					{
						if (currentTaggedVariables.containsKey(binding))
						{
							// Compound operators such as += read the old value, so they only
							// re-tag. When a violation is created, the tag keeps pointing at the
							// earlier write, so that write can still be reported as unused at
							// method end.
							if (node.getOperator() == Assignment.Operator.ASSIGN && checkRightHandForReassignments(node.getRightHandSide(), binding))
							{
									createViolation(exp, REASSIGNED_VIOLATION_ID, new Object[] { binding.getName() });
							}
							else
								currentTaggedVariables.put(binding, exp);
						}
						else
							currentTaggedVariables.put(binding, exp);
					}
					else
						Logger.log("WARNING: currentTaggedVariables not defined for the given method.");
				}
			}
			return true;
		}

		/**
		 * Parameters are tagged so that an '=' to a parameter before any read is reported as
		 * reassigned; endVisit never reports them as unused.
		 */
		public boolean visit(MethodDeclaration node)
		{
			Map currentTaggedVariables = new HashMap();
			taggedVariablesMap.put(node, currentTaggedVariables);
			List params = node.parameters();
			Iterator i = params.iterator();
			while (i.hasNext())
			{
				SingleVariableDeclaration parameter = (SingleVariableDeclaration) i.next();
				IVariableBinding vBinding = parameter.resolveBinding();
				if (vBinding != null)
				{
					currentTaggedVariables.put(vBinding, parameter);
				}
			}
			return true;
		}

		public boolean visit(TryStatement node)
		{
			// Each try, if, while and for statement gets its own empty map, removed by the
			// matching endVisit.
			Map currentTaggedVariables = new HashMap();
			taggedVariablesMap.put(node, currentTaggedVariables);
			return true;
		}

		public boolean visit(IfStatement node)
		{
			Map currentTaggedVariables = new HashMap();
			taggedVariablesMap.put(node, currentTaggedVariables);
			return true;
		}

		public boolean visit(WhileStatement node)
		{
			Map currentTaggedVariables = new HashMap();
			taggedVariablesMap.put(node, currentTaggedVariables);
			return true;
		}

		public boolean visit(ForStatement node)
		{
			Map currentTaggedVariables = new HashMap();
			taggedVariablesMap.put(node, currentTaggedVariables);
			return true;
		}

		// If the variable is a parameter or declared with an initializer then tag it
		public boolean visit(SingleVariableDeclaration node)
		{
			IVariableBinding binding = node.resolveBinding();
			if (binding == null)
			{
				return true;
			}
			if (binding.isParameter() || node.getInitializer() != null)
			{
				addToCurrents(binding, node);
			}
			return true;
		}

		// Check for a declaration with an initializer and tag it
		public boolean visit(VariableDeclarationFragment node)
		{
			IVariableBinding binding = node.resolveBinding();
			if (binding == null)
			{
				return true;
			}
			// A declaration without an initializer is not tagged; its first assignment tags it
			// instead.
			if (node.getInitializer() != null)
			{
				addToCurrents(binding, node);
			}
			return true;
		}
		
		/**
		 * Tags the declared variable in its nearest scope. In a for initializer such as for (int i
		 * = 0; ...) that scope is the ForStatement, so i is never reported.
		 */
		private void addToCurrents(IVariableBinding binding, VariableDeclaration node)
		{
			ASTNode block = getParentBlock(node);
			if (block == null)
			{
				return;
			}
			
			IAnnotationBinding[] annotations = binding.getAnnotations();
			for (int i = 0; i < annotations.length; i++)
			{
				if (ITypeBindingUtilities.isTypeOrSubtype(annotations[i].getAnnotationType(), "java.lang", "SuppressWarnings"))
				{
					IMemberValuePairBinding[] members = annotations[i].getAllMemberValuePairs();
					for (int j = 0; j < members.length; j++)
					{
						// The value member of SuppressWarnings is a String array, so getValue
						// returns an Object[]. For example, {"unchecked", "unused"} matches, while
						// "unchecked" alone does not.
						if (members[j].getName().equals("value") && java.util.Arrays.asList((Object[]) members[j].getValue()).contains("unused"))
						{
							// Do not flag unused variables that have the annotation @SuppressWarnings("unused") 
							return;
						}
					}
				}
			}
			
			// The map exists here because every scope node registers its map when visited, before
			// its children are.
			Map currentTaggedVariables = (Map) taggedVariablesMap.get(block);
			currentTaggedVariables.put(binding, node);
		}

		// If the variable is used, then remove it from the list of tagged
		// variables
		public boolean visit(SimpleName node)
		{
			// The name being declared is not a read.
			if (node.getParent() instanceof VariableDeclaration && ((VariableDeclaration) node.getParent()).getName() == node)
			{
				return true;
			}
			
			IBinding binding = node.resolveBinding();
			if (binding instanceof IVariableBinding)
			{
				ASTNode block = getParentBlock(node);
				// Clearing starts at the enclosing scope whenever the variable appears anywhere in
				// the nearest if, while or for condition, so that statement's own map keeps its
				// tag. For a MethodDeclaration or TryStatement, or a for loop with no condition,
				// getCondition returns null and the scope is unchanged.
				Expression exp = getCondition(block);
				if (exp != null)
				{
					RightHandValidator validator = new RightHandValidator(rule, (IVariableBinding) binding);
					exp.accept(validator);
					if (validator.containsVariable())
					{
						// block.getParent() is used, since getParentBlock of the condition node
						// itself would return the same statement.
						block = getParentBlock(block.getParent());
					}
				}
				// The nearest enclosing assignment at any depth is used. In x = x + 1, the
				// right-hand x also hits the return below, so x's tag is not cleared.
				Assignment parent = getParentAssignment(node);
				if(parent != null)
				{
					// Only a left side that is the variable itself overwrites it; a[i] = v reads i.
					if (binding.equals(ASTNodeUtilities.getVariableBinding(parent.getLeftHandSide())))
					{
						return true;
					}
				}
				// A read clears the variable's tag in this scope and in every enclosing one.
				for (; block != null; block = getParentBlock(block.getParent()))
				{
					Map currentTaggedVariables = (Map) taggedVariablesMap.get(block);
					if (currentTaggedVariables != null)
					{
						currentTaggedVariables.remove(binding);
					}
				}
			}
			return true;
		}

		/**
		 * Climbs ancestors and returns the first Assignment, or null when there is none.
		 */
		private Assignment getParentAssignment(SimpleName node)
		{
			ASTNode parent = node.getParent();
			Assignment result = null;
			while(parent != null)
			{
				if(parent instanceof Assignment)
				{
					result = (Assignment)parent;
					break;
				}
				parent = parent.getParent();
			}
			return result;
		}

		/**
		 * Returns null for a null node, a non-loop, non-if node, or a for loop without a
		 * condition.
		 */
		private Expression getCondition(ASTNode cond)
		{
			Expression exp = null;
			if (cond instanceof IfStatement)
				exp = ((IfStatement) cond).getExpression();
			else if (cond instanceof WhileStatement)
				exp = ((WhileStatement) cond).getExpression();
			else if (cond instanceof ForStatement)
				exp = ((ForStatement) cond).getExpression();
			return exp;
		}

		/**
		 * Example: int a = 1; a = 2; with no later read reports a as reassigned at the second line
		 * and as unused at its declaration.
		 */
		public void endVisit(MethodDeclaration node)
		{
			Map currentTaggedVariables = (Map) taggedVariablesMap.remove(node);
			Iterator i = currentTaggedVariables.keySet().iterator();
			while (i.hasNext())
			{
				IVariableBinding binding = (IVariableBinding) i.next();
				ASTNode exp = (ASTNode) currentTaggedVariables.get(binding);
				// Both tests reduce to binding.isParameter().
				if ((binding.isParameter() && exp instanceof SingleVariableDeclaration) || (binding.isParameter()))
				{
					// Parameters are not flagged
					continue;
				}
				// exp is the tagged declaration node or assignment left side, so the violation
				// marks the unread write.
				createViolation(exp, UNUSED_VIOLATION_ID, new Object[] { binding.getName() });
			}
		}

		public void endVisit(TryStatement node)
		{
			// Tags left in inner scopes are discarded unreported.
			taggedVariablesMap.remove(node);
		}

		public void endVisit(IfStatement node)
		{
			taggedVariablesMap.remove(node);
		}

		public void endVisit(WhileStatement node)
		{
			taggedVariablesMap.remove(node);
		}

		public void endVisit(ForStatement node)
		{
			taggedVariablesMap.remove(node);
		}

		/**
		 * Returns true (report) when the right side is exactly the variable, as in x = x, or never
		 * mentions it, as in x = y. Returns false when the variable sits inside a larger
		 * expression, as in x = x + 1.
		 */
		public boolean checkRightHandForReassignments(Expression exp, IVariableBinding binding)
		{
			IVariableBinding possible = ASTNodeUtilities.getVariableBinding(exp);
			if (possible != null && possible.equals(binding))
			{
				return true;
			}
			RightHandValidator validator = new RightHandValidator(rule, binding);
			exp.accept(validator);
			return !validator.containsVariable();
		}

		/**
		 * Starts at the node itself, so a scope node returns itself; callers pass getParent() to
		 * move outward. Returns null when no scope encloses the node.
		 */
		private ASTNode getParentBlock(ASTNode node)
		{
			ASTNode tmp = node;
			while (tmp != null)
			{
				if (tmp instanceof MethodDeclaration)
					break;
				if (tmp instanceof TryStatement)
					break;
				if (tmp instanceof IfStatement)
					break;
				if (tmp instanceof WhileStatement)
					break;
				if (tmp instanceof ForStatement)
					break;
				tmp = tmp.getParent();
			}
			return tmp;
		}

		/**
		 * Maps each open scope node to its map from IVariableBinding to the node that tagged it.
		 * An entry lives from the scope's visit to its endVisit.
		 */
		private final Map taggedVariablesMap;
		/**
		 * Passed on to each RightHandValidator created here.
		 */
		final UnusedAssignmentAuditRule rule;
	}
}
