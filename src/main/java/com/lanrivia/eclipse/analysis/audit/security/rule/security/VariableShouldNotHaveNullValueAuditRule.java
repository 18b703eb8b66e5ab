/*
 * Tracks, per method, which local names may hold null and reports uses of them. The top-level
 * auditor hands each method body to a fresh BlockCodeAuditor. That auditor keeps one list of
 * maybe-null names for every open block. A block starts from a copy of its enclosing block's list,
 * adds the method's parameters if it is a method body, and drops the names its condition proves
 * non-null if it is an if's then branch. Assignments and declarations then add or drop the
 * assigned name, while VariablesFinder scans right-hand sides and call arguments and reports each
 * tracked name it meets.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Reports expressions that use a variable which may still hold null. Each method body is walked by
 * its own BlockCodeAuditor, together with the methods of the classes declared in it, and the
 * tracked names never carry across methods.
 */
public class VariableShouldNotHaveNullValueAuditRule extends CompilationUnitAuditRule
{
	private final static String		VIOLATION_ID	= "com.lanrivia.eclipse.analysis.audit.security.variableShouldNotHaveNullValue.have";

	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new VariableShouldNotHaveNullValueCodeAuditor(this, context, this);
	}

	public static class BlockCodeAuditor extends SimpleViolationCodeAuditor
	{
		/**
		 * Maps each block whose visit has begun but not yet ended to its own list of maybe-null
		 * names; endVisit removes the entry, so only the chain of currently open blocks is held.
		 */
		private HashMap				blocksVariables;	// <Block, List>
		/**
		 * List of the block most recently entered; it is swapped back to the enclosing block's
		 * list when a nested block ends.
		 */
		private List				currentVariables;
		/**
		 * One finder is reused for every scan and its state carries over, so charge,
		 * setCodeFragment and setVariables are called before each accept.
		 */
		private VariablesFinder		finder;
		private ConditionAnalyser	analyser;
		private final VariableShouldNotHaveNullValueAuditRule	rule;

		public BlockCodeAuditor(VariableShouldNotHaveNullValueAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
			blocksVariables = new HashMap();
			new ExpressionAnalyser(context, item);
			finder = new VariablesFinder(rule,context, item);
			finder.setViolationID(VIOLATION_ID);
			analyser = new ConditionAnalyser(rule,context, item);
		}

		public boolean visit(Block node)
		{
			// A block already in the map reuses its stored list instead of being rebuilt, so the
			// parameter and condition steps run only once per block.
			if(!blocksVariables.containsKey(node))
			{
				currentVariables = new LinkedList();
				Block parentBlockForThis = findParentBlock(node);
				ASTNode parentOfBlock = node.getParent();
				// The parent's list is copied, not shared, so a name dropped or added inside this
				// block is unchanged in the enclosing block once this block ends.
				if(parentBlockForThis != null)
				{
					List parentList = (List) blocksVariables.get(parentBlockForThis);
					currentVariables.addAll(parentList);
				}
				// Every parameter of a method body counts as possibly null until it is assigned or
				// checked.
				if(parentOfBlock instanceof MethodDeclaration)
				{
					MethodDeclaration declaration = (MethodDeclaration) parentOfBlock;
					List params = declaration.parameters();
					if(params != null)
					{
						Iterator i = params.iterator();
						while(i.hasNext())
						{
							SingleVariableDeclaration elem = (SingleVariableDeclaration) i.next();
							currentVariables.add(elem.getName().getIdentifier());
						}
					}
				}
				else if(node.getLocationInParent() == IfStatement.THEN_STATEMENT_PROPERTY)
				{
					IfStatement ifStat = (IfStatement) parentOfBlock;
					Expression cond = ifStat.getExpression();
					// The analyser edits currentVariables in place.
					analyser.setVariables(currentVariables);
					cond.accept(analyser);
				}
				blocksVariables.put(node, currentVariables);
			}
			else
			{
				currentVariables = (List) blocksVariables.get(node);
			}
			return true;
		}

		/**
		 * Updates the enclosing block's list for the left-hand side, keyed by its source text, so
		 * this.x and x count as different names.
		 */
		public boolean visit(Assignment node)
		{
			Block parent = findParentBlock(node);
			if(parent == null) return true;
			List currentBlockVariables = (List) blocksVariables.get(parent);
			Expression rExpr = node.getRightHandSide();
			Expression lExpr = node.getLeftHandSide();
			// Three cases in order: a constant value drops the target, a non-null expression
			// passes on the nullness of the names it uses, and the null literal adds the target.
			if(ExpressionUtilities.resolveConstantExpressionValue(rExpr) != null)
			{// this is constant
				if(currentBlockVariables.contains(lExpr.toString()))
					currentBlockVariables.remove(lExpr.toString());
			}
			else if(rExpr instanceof NullLiteral == false)
			{
				// Any tracked name used directly on the right is reported by the finder and makes
				// the target tracked. For example, with s tracked, t = s reports s and adds t,
				// while t = s.trim() drops t because names under a call are skipped.
				finder.charge();
				finder.setCodeFragment(rExpr);
				finder.setVariables(currentBlockVariables);
				rExpr.accept(finder);
				if(finder.isContain())
				{
					if(!currentBlockVariables.contains(lExpr.toString())) currentBlockVariables.add(lExpr.toString());
				}
				else
				{
					if(currentBlockVariables.contains(lExpr.toString()))
						currentBlockVariables.remove(lExpr.toString());
				}
			}
			else
			{
				if(!currentBlockVariables.contains(lExpr.toString())) currentBlockVariables.add(lExpr.toString());
			}
			return true;
		}

		/**
		 * Same three-way update as visit(Assignment), keyed by the declared identifier; fragments
		 * outside any block, such as field declarations, are left alone.
		 */
		public boolean visit(VariableDeclarationFragment node)
		{
			Block parent = findParentBlock(node);
			if(parent == null) return true;
			List currentBlockVariables = (List) blocksVariables.get(parent);
			if(currentBlockVariables == null) return true;
			Expression rExpr = node.getInitializer();
			String name = node.getName().getIdentifier();
			if(ExpressionUtilities.resolveConstantExpressionValue(rExpr) != null)
			{// this is constant
				if(currentBlockVariables.contains(name)) currentBlockVariables.remove(name);
			}
			else if(rExpr != null && (rExpr instanceof NullLiteral == false))
			{
				finder.charge();
				finder.setCodeFragment(rExpr);
				finder.setVariables(currentBlockVariables);
				rExpr.accept(finder);
				if(finder.isContain())
				{
					if(!currentBlockVariables.contains(name)) currentBlockVariables.add(name);
				}
				else
				{
					if(currentBlockVariables.contains(name)) currentBlockVariables.remove(name);
				}
			}
			else
			{
				if(!currentBlockVariables.contains(name)) currentBlockVariables.add(name);
			}
			return true;
		}

		/**
		 * Reports a receiver whose source text is tracked, e.g. s.length() with s tracked, then
		 * scans each argument for tracked names used directly. Nested calls are visited on their
		 * own because this returns true.
		 */
		public boolean visit(MethodInvocation node)
		{
			Block parent = findParentBlock(node);
			if(parent == null) return true;
			List currentBlockVariables = (List) blocksVariables.get(parent);
			Expression obj = node.getExpression();
			if(obj != null)
			{
				if(currentBlockVariables.contains(obj.toString())) createViolation(obj, VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
			}
			List args = node.arguments();
			finder.setVariables(currentBlockVariables);
			if(args != null)
			{
				Iterator i = args.iterator();
				while(i.hasNext())
				{
					Expression tmp = (Expression) i.next();
					finder.charge();
					finder.setCodeFragment(tmp);
					tmp.accept(finder);
				}
			}
			else
			{
				return true;
			}
			return true;
		}

		/**
		 * Drops this block's entry and empties its list, then makes the enclosing block's list
		 * current again so later statements in the parent see the parent's state.
		 */
		public void endVisit(Block node)
		{
			blocksVariables.remove(node);
			Block parent = findParentBlock(node);
			currentVariables.clear();
			if(parent != null)
			{
				currentVariables = (List) blocksVariables.get(parent);
			}
		}

		/**
		 * Returns the nearest enclosing Block, or null once a body declaration such as a method,
		 * field or nested type is reached, so tracking never crosses into an enclosing method. A
		 * nested class's method body therefore starts with only its own parameters.
		 */
		private Block findParentBlock(ASTNode node)
		{
			ASTNode tmp = node.getParent();
			while(true)
			{
				if(tmp instanceof Block)
					return (Block) tmp;
				else if(tmp == null)
					return null;
				else if(tmp instanceof BodyDeclaration)
					return null;
				tmp = tmp.getParent();
			}
		}
	}

	/**
	 * Removes names from the list that an if condition proves non-null, either through "x != null"
	 * or "x instanceof T". A check under || or ! proves nothing, so those are not searched.
	 */
	private static class ConditionAnalyser extends SimpleViolationCodeAuditor
	{
		private List					variables;
		private final VariableShouldNotHaveNullValueAuditRule	rule;
		public ConditionAnalyser(VariableShouldNotHaveNullValueAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
		}
		/**
		 * Any instanceof test removes its left operand's source text, since instanceof is false
		 * for null.
		 */
		public boolean visit(InstanceofExpression node)
		{
			Expression exp = node.getLeftOperand();
			if(variables.contains(exp.toString()))
			{
				variables.remove(exp.toString());
			}
			return true;
		}
		/**
		 * Only the form name != null, with a simple name on the left, is matched. && and other
		 * operators are descended so each operand is tried; e.g. a != null && b instanceof T
		 * removes both a and b.
		 */
		public boolean visit(InfixExpression node)
		{
			Expression exp1 = node.getLeftOperand();
			Expression exp2 = node.getRightOperand();
			InfixExpression.Operator oper = node.getOperator();
			if(oper.equals(InfixExpression.Operator.CONDITIONAL_OR)) return false;
			if(oper.equals(InfixExpression.Operator.NOT_EQUALS))
			{
				if(exp1 instanceof SimpleName && exp2 instanceof NullLiteral)
				{
					variables.remove(((SimpleName) exp1).getIdentifier());
				}
			}
			return true;
		}
		public boolean visit(PrefixExpression node)
		{
			return !node.getOperator().equals(PrefixExpression.Operator.NOT);
		}
		public List getVariables()
		{
			return variables;
		}
		public void setVariables(List variables)
		{
			this.variables = variables;
		}
	}

	/**
	 * Starts a fresh BlockCodeAuditor, and so empty tracking state, for every method that has a
	 * body; methods without a body, such as abstract ones, are skipped.
	 */
	public static class VariableShouldNotHaveNullValueCodeAuditor extends SimpleViolationCodeAuditor
	{
		private final VariableShouldNotHaveNullValueAuditRule	rule;

		public VariableShouldNotHaveNullValueCodeAuditor(VariableShouldNotHaveNullValueAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
		}

		public boolean visit(MethodDeclaration node)
		{
			Block body = node.getBody();
			if(body != null)
			{
				BlockCodeAuditor blockCodeAuditor = new BlockCodeAuditor(rule, context, item);

				body.accept(blockCodeAuditor);
			}
			// The body's auditor has also walked the methods of the classes declared in it, each
			// on its own (see findParentBlock), so they are not visited again.
			return false;
		}
	}

	/**
	 * Scans one expression for tracked names used directly in it, reporting each one and setting
	 * contain; it shares the caller's list and only reads it.
	 */
	private static class VariablesFinder extends SimpleViolationCodeAuditor
	{
		private List		variables;
		/**
		 * Set once any tracked name is found and kept until charge resets it, so a stale true
		 * would leak into the next scan without charge.
		 */
		boolean			contain;
		private ASTNode	codeFragment;
		private String	violationID;
		private final VariableShouldNotHaveNullValueAuditRule rule;

		public VariablesFinder(VariableShouldNotHaveNullValueAuditRule rule,AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
			contain = false;
		}
		
		public boolean visit(CastExpression node)
		{
			node.getExpression();
			return true;
		}

		public boolean visit(SimpleName node)
		{
			ASTNode parent = methodInvocationFinder(node);
			// The walk up the tree stops at codeFragment or at the first enclosing call. Names
			// used as call arguments, or as receivers of calls in the fragment or of the fragment
			// itself, are therefore skipped here and left to the MethodInvocation visit.
			if(parent.equals(codeFragment) && !(parent instanceof MethodInvocation))
			{
				if(variables.contains(node.getIdentifier()))
				{
					contain = true;
					createViolation(node, violationID, AbstractAuditRule.EMPTY_PARAMETERS);
				}
			}
			return true;
		}

		/**
		 * Climbs from node to the first MethodInvocation or to codeFragment, whichever comes
		 * first; node must lie inside codeFragment for the climb to stop. In fragment a + f(b), b
		 * stops at f(b) while a reaches the fragment itself.
		 */
		private ASTNode methodInvocationFinder(ASTNode node)
		{
			ASTNode tmp = node;
			while(true)
			{
				if(tmp.equals(codeFragment)) break;
				if(tmp instanceof MethodInvocation) return tmp;
				tmp = tmp.getParent();
			}
			return tmp;
		}

		/**
		 * A null list is replaced with an empty one, so a scan with it finds nothing.
		 */
		public void setVariables(List variables)
		{
			if(variables == null)
			{
				this.variables = new LinkedList();
			}
			else
			{
				this.variables = variables;
			}
		}

		public boolean isContain()
		{
			return contain;
		}

		public void charge()
		{
			contain = false;
		}

		public void setViolationID(String violationID)
		{
			this.violationID = violationID;
		}

		public void setCodeFragment(ASTNode codeFragment)
		{
			this.codeFragment = codeFragment;
		}
	}
}
