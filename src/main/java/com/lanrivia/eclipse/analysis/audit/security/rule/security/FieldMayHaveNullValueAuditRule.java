/*
 * Reports uses of non-primitive fields that may still be null when a method reads them.
 * visit(TypeDeclaration) drives three passes over one type. First it lists each field fragment
 * with no initializer or a non-constant one. Then the constructors prune that list of fields they
 * assign a constant. Last, every other method body is scanned for reads of the remaining fields,
 * and a read is reported unless an earlier constant assignment or an enclosing non-null check
 * covers it. The list is shared between the auditor and the constructor analyser, and the method
 * analyser queries it through isValidatedField; all helpers are reused across types, so the list
 * is cleared after each type.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

public class FieldMayHaveNullValueAuditRule extends CompilationUnitAuditRule {

	private static final String VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.fieldMayHaveNullValue.has";

	/**
	 * The rule itself is passed both as the rule and as the analysis item.
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new FieldMayHaveNullValueCodeAuditor(this, context, this);
	}

	/**
	 * Drops from nullFields each listed field that a constructor assigns a constant value, as a
	 * bare name or as this.f. Example: with String s listed, this.s = "x" removes it, while s =
	 * build() keeps it, because build() does not resolve to a constant.
	 */
	private static class ConstructorCodeAnalyser extends SimpleViolationCodeAuditor {

		/**
		 * Holds VariableDeclarationFragment nodes; after setNullFields it is the very list owned
		 * by the type-level auditor, so removals here shrink that list directly.
		 */
		private LinkedList nullFields;

		private FieldDeclarationCodeAnalyser fieldDeclarationCodeAnalyser;

		public ConstructorCodeAnalyser(FieldMayHaveNullValueAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			fieldDeclarationCodeAnalyser = new FieldDeclarationCodeAnalyser(rule, context, item);
			nullFields = new LinkedList();
		}

		public boolean visit(Assignment node) {
			Expression expLeft = withoutThis(node.getLeftHandSide());
			Expression expRight = node.getRightHandSide();
			// A bare name and this.f name the field alike.
			if (expLeft instanceof SimpleName) {
				SimpleName snFieldName = (SimpleName) expLeft;
				IBinding binding = snFieldName.resolveBinding();
				IVariableBinding variableBinding = null;
				if (binding == null)
					return true;
				if (binding instanceof IVariableBinding) {
					variableBinding = (IVariableBinding) binding;
					if (variableBinding.isField()) {
						boolean flag = false;
						VariableDeclarationFragment machedElem = null;
						// Matching is by identifier only; if several listed fragments share a
						// name, the last one met is the one removed. The shared declaration
						// analyser is re-run on each fragment just to read its name.
						for (Iterator i = nullFields.iterator(); i.hasNext();) {
							VariableDeclarationFragment fDecl = (VariableDeclarationFragment) i.next();
							fDecl.accept(fieldDeclarationCodeAnalyser);
							if (fieldDeclarationCodeAnalyser.getNameOfField().getIdentifier().equals(snFieldName.getIdentifier())) {
								machedElem = fDecl;
								flag = true;
							}
						}
						// Only a right-hand side that resolves to a constant removes the field;
						// any other value leaves it listed as possibly null.
						if (flag) {
							if (expRight != null)
								if(ExpressionUtilities.resolveConstantExpressionValue(expRight)!=null)
				                	nullFields.remove(machedElem);
						}
					}
				}
			}
			return true;
		}

		public void clear() {
			nullFields.clear();
		}

		public LinkedList getNullFields() {
			return nullFields;
		}

		public void setNullFields(LinkedList nullFields) {
			this.nullFields = nullFields;
		}
	}

	/**
	 * Records the name of the fragment visited and whether it lacks a constant initializer.
	 */
	public static class FieldDeclarationCodeAnalyser extends SimpleViolationCodeAuditor {

		/**
		 * Set true for a fragment with no initializer, as String s;, or one that does not resolve
		 * to a constant, as String s = load();; String s = "a"; leaves it unchanged.
		 */
		private boolean nullValue;

		private SimpleName nameOfField;

		public FieldDeclarationCodeAnalyser(FieldMayHaveNullValueAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.nullValue = false;
			this.nameOfField = null;
		}

		public boolean visit(VariableDeclarationFragment node) {
			Expression exp = node.getInitializer();
			// Recorded before the initializer check, so it is set whether or not the field is
			// flagged; the constructor analyser and isValidatedField read names this way.
			nameOfField = node.getName();
			if (exp == null)
				nullValue = true;
            else if(ExpressionUtilities.resolveConstantExpressionValue(exp)==null)
            	nullValue = true;
			return true;
		}

		public boolean isNullValue() {
			return nullValue;
		}

		public void setNullValue(boolean nullValue) {
			this.nullValue = nullValue;
		}

		public SimpleName getNameOfField() {
			return nameOfField;
		}

		public void setNameOfField(SimpleName nameOfField) {
			this.nameOfField = nameOfField;
		}
	}

	/** The field's name for this.f, else the expression itself. */
	private static Expression withoutThis(Expression expression) {
		// Example: this.count becomes count, while other.count is returned unchanged; super.count
		// is a SuperFieldAccess, not a FieldAccess, so it is also left as is.
		if (expression instanceof FieldAccess && ((FieldAccess) expression).getExpression() instanceof ThisExpression)
			return ((FieldAccess) expression).getName();
		return expression;
	}

	private static class FieldMayHaveNullValueCodeAuditor extends SimpleViolationCodeAuditor {

		/**
		 * Fragments of non-primitive fields that may be null; filled and pruned in
		 * visit(TypeDeclaration) and read by MethodCodeAnalyser through isValidatedField.
		 */
		private LinkedList violatesFields;

		private MethodCodeAnalyser methodCodeAnalyser;

		private FieldDeclarationCodeAnalyser fieldDeclarationCodeAnalyser;

		private ConstructorCodeAnalyser constructorCodeAnalyser;

		public FieldMayHaveNullValueCodeAuditor(FieldMayHaveNullValueAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			violatesFields = new LinkedList();
			methodCodeAnalyser = new MethodCodeAnalyser(rule, context, item);
			fieldDeclarationCodeAnalyser = new FieldDeclarationCodeAnalyser(rule, context, item);
			constructorCodeAnalyser = new ConstructorCodeAnalyser(rule, context, item);
		}

		public boolean visit(TypeDeclaration node) {
			FieldDeclaration[] fields = node.getFields();
			MethodDeclaration[] methods = node.getMethods();
			for (int i = 0; i < fields.length; i++) {
				FieldDeclaration tmp = fields[i];
				// Primitive fields cannot hold null, so they are never listed.
				if (tmp.getType().isPrimitiveType())
					continue;
				// Each fragment is a field of its own. The analyser only ever sets nullValue to
				// true, so it is cleared before each fragment.
				for (Iterator f = tmp.fragments().iterator(); f.hasNext();) {
					VariableDeclarationFragment fragment = (VariableDeclarationFragment) f.next();
					fieldDeclarationCodeAnalyser.setNullValue(false);
					fragment.accept(fieldDeclarationCodeAnalyser);
					if (fieldDeclarationCodeAnalyser.isNullValue())
						violatesFields.add(fragment);
				}
			}
			for (int i = 0; i < methods.length; i++) {
				MethodDeclaration tmp = methods[i];
				if (tmp.isConstructor()) {
					// Sharing the list means removals apply at once; with several constructors, a
					// field dropped by any one of them stays dropped for the rest.
					constructorCodeAnalyser.setNullFields(violatesFields);
					Block bl = tmp.getBody();
					// A constructor without a body returns at once, so the method scan and
					// clearAll below do not run for this type.
					if (bl == null)
						return true;
					else
						bl.accept(constructorCodeAnalyser);
					violatesFields = constructorCodeAnalyser.getNullFields();
				}
			}
			// Runs only after the constructor loop, so just the fields no constructor assigned a
			// constant are checked in the other methods.
			for (int i = 0; i < methods.length; i++) {
				MethodDeclaration tmp = methods[i];
				if (!tmp.isConstructor()) {
					Block bl = tmp.getBody();
					if (bl != null) {
						// Both must be set before the walk: visit(SimpleName) rescans this
						// method's body and asks the parent which fields are listed.
						methodCodeAnalyser.setCurrent(tmp);
						methodCodeAnalyser.setParentAnalyser(this);
						bl.accept(methodCodeAnalyser);
					}
				}
			}
			// Empties the list shared with the constructor analyser, so the next type declaration
			// visited starts with no fields listed.
			clearAll();
			return true;
		}

		private void clearAll() {
			violatesFields.clear();
			constructorCodeAnalyser.clear();
		}

		/**
		 * Matches by identifier text only, reusing the shared declaration analyser.
		 */
		public boolean isValidatedField(SimpleName node) {
			for (Iterator i = violatesFields.iterator(); i.hasNext();) {
				VariableDeclarationFragment fDecl = (VariableDeclarationFragment) i.next();
				// Running the analyser here overwrites its name and may set nullValue; the field
				// loop resets nullValue before each fragment, so that flag carries nothing over.
				fDecl.accept(fieldDeclarationCodeAnalyser);
				if (fieldDeclarationCodeAnalyser.getNameOfField().getIdentifier().equals(node.getIdentifier()))
					return true;
			}
			return false;
		}

	}

	/**
	 * Visits one method body at a time and reports reads of listed fields that have no guard.
	 */
	private static class MethodCodeAnalyser extends SimpleViolationCodeAuditor {

		private ExpressionAnalyser expressionAnalyser;

		private ConditionAnalyser conditionAnalyser;

		private MethodDeclaration currentMeth;

		private FieldMayHaveNullValueCodeAuditor parentAnalyser;

		public MethodCodeAnalyser(FieldMayHaveNullValueAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			expressionAnalyser = new ExpressionAnalyser(context, item);
			conditionAnalyser = new ConditionAnalyser(this, context, item);
		}

		public boolean visit(SimpleName node) {
			IBinding binding = node.resolveBinding();
			IVariableBinding variableBinding = null;
			if (binding == null)
				return true;
			if (binding instanceof IVariableBinding) {
				variableBinding = (IVariableBinding) binding;
				// Locals, parameters and primitive-typed fields are skipped.
				if (!variableBinding.isField())
					return true;
				if (variableBinding.getType().isPrimitive())
					return true;
				if (!parentAnalyser.isValidatedField(node))
					return true;
				// Nearest enclosing assignment, method call or variable declaration; a name with
				// none of these around it, such as return f; in a method of a top-level class, is
				// not checked.
				ASTNode parent = getMainNodeOfUsage(node);
				if (parent == null)
					return true;
				boolean dangerousIncluding = false;
				expressionAnalyser.setVariableName(node);
				
				// The use counts only when the field appears on the right-hand side; a plain f = x
				// assigns the field and is not a read.
				if(parent instanceof Assignment) {
					Assignment assignment = (Assignment) parent;
					Expression rExp = assignment.getRightHandSide();
					expressionAnalyser.setContainVariable(false);  
					rExp.accept(expressionAnalyser);
					boolean contain = expressionAnalyser.isContainVariable();
					if (contain)
						dangerousIncluding = true;
				}
				else if(parent instanceof MethodInvocation) {
					MethodInvocation methodInvocation = (MethodInvocation) parent;
					boolean isIncluding = false;
					// With no receiver, or a receiver that does not print as the field name, the
					// field counts only if an argument holds it; for f.trim() the receiver prints
					// as f, so the call itself counts as a dereference.
					if(methodInvocation.getExpression()==null || !methodInvocation.getExpression().toString().equals(node.getIdentifier())) {
						List params = methodInvocation.arguments();
						for (final Iterator i = params.iterator(); i.hasNext();) {
							Expression exp = (Expression)i.next();
							expressionAnalyser.setContainVariable(false);
							exp.accept(expressionAnalyser);
							boolean contain = expressionAnalyser.isContainVariable();
							if (contain)
								isIncluding = true;
						}
					}
					else 
						isIncluding = true;
					if (isIncluding)
						dangerousIncluding = true;
				}
				
				else if(parent instanceof VariableDeclarationFragment) {
					VariableDeclarationFragment declaration = (VariableDeclarationFragment) parent;
					Expression e = declaration.getInitializer();
					expressionAnalyser.setContainVariable(false);
					e.accept(expressionAnalyser);
					boolean contain = expressionAnalyser.isContainVariable();
					if (contain)
						dangerousIncluding = true;
				}
				
				if (!dangerousIncluding)
					return true;
				else {
					// A fresh auditor per use starts with previous false and scans the whole
					// method body for an earlier constant assignment to the same name.
					FirstIncludingCodeAuditor firstInclude = new FirstIncludingCodeAuditor(this, context, item);
					firstInclude.setCurrent(node);
					currentMeth.getBody().accept(firstInclude);
					// Example: with f = "x"; f.trim(); in one block, the earlier assignment sets
					// previous, so no violation is reported.
					if (firstInclude.isPrevious()) 
						return true;
					else {
						conditionAnalyser.setVariable(node);
						// Walk outwards until a non-null check or a constant assignment guards the usage
						ASTNode checking = getCheckingOrAssignment(node);
						 // Stops at the first enclosing if (outside its else branch), while or do
						 // whose condition holds a non-null test of the field, or at a constant
						 // assignment to it; reaching the method declaration means no guard was found.
						 while ((!(checking instanceof MethodDeclaration)) && (checking!=null)) {
							Expression condition = null;
							if (checking instanceof IfStatement) {
								IfStatement ifStatement = (IfStatement)checking;
								condition = ifStatement.getExpression();
								conditionAnalyser.setMatch(false);
								condition.accept(conditionAnalyser);
								boolean contain = conditionAnalyser.isMatch();
								// The check guards the condition and the then branch, not the else branch.
								Statement elseStatement = ifStatement.getElseStatement();
								// Example: in if (f != null) a(); else f.trim(); the use starts
								// after the else branch begins, so this if does not stop the walk.
								if (contain && (elseStatement == null || node.getStartPosition() < elseStatement.getStartPosition()))
									break;
							}
							else if (checking instanceof WhileStatement) {
								WhileStatement whileStatement = (WhileStatement)checking;
								condition = whileStatement.getExpression();
								conditionAnalyser.setMatch(false);
								condition.accept(conditionAnalyser);
								boolean contain = conditionAnalyser.isMatch();
								if (contain) 
									break;
							}
							else if (checking instanceof DoStatement) {
								DoStatement doStatement = (DoStatement)checking;
								condition = doStatement.getExpression();
								conditionAnalyser.setMatch(false);
								condition.accept(conditionAnalyser);
								boolean contain = conditionAnalyser.isMatch();
								if (contain) 
									break;
							}
							else if (checking instanceof Assignment) {
								// An enclosing assignment whose left side holds the field and
								// whose right side is constant also ends the walk.
								Assignment assignment = (Assignment)checking;
								Expression left = assignment.getLeftHandSide();
								Expression right = assignment.getRightHandSide();
								expressionAnalyser.setContainVariable(false);
								left.accept(expressionAnalyser);
								boolean contain = expressionAnalyser.isContainVariable();
								if (contain) {
								    if(ExpressionUtilities.resolveConstantExpressionValue(right)!=null)
						                break;	
								}
							}
							checking = getCheckingOrAssignment(checking);
						} 
						 // Only reaching the method declaration reports; a break leaves checking
						 // on the guarding node, and a null ends the walk without a report.
						 if (checking instanceof MethodDeclaration)
							createViolation(node, VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
						 return true;
					}
				}
			}
			
			return true;
		}

		private ASTNode getMainNodeOfUsage(SimpleName node) {
			ASTNode tmp = node.getParent();
			while ((!(tmp instanceof Assignment)) && (!(tmp instanceof MethodInvocation)) && (!(tmp instanceof VariableDeclarationFragment))) {
				// The walk runs out past the compilation unit root and yields null when no such
				// ancestor exists.
				if (tmp == null)
					return null;
				tmp = tmp.getParent();
			}
			return tmp;
		}
		
		/**
		 * Returns the nearest enclosing assignment, if, while or do, or the method declaration
		 * when that comes first; the guard loop calls it again from each node it returned, moving
		 * one level outwards per call.
		 */
		private ASTNode getCheckingOrAssignment(ASTNode node) {
			ASTNode tmp = node.getParent();
			while ((!(tmp instanceof Assignment)) && (!(tmp instanceof IfStatement)) && (!(tmp instanceof WhileStatement)) && (!(tmp instanceof DoStatement))) {
				if (tmp == null)
					return null;
				if(tmp instanceof MethodDeclaration)
					return tmp;
				tmp = tmp.getParent();
			}
			return tmp;
		}

		/**
		 * Decides whether a constant assignment to the same name comes before the current use,
		 * inside a block that also encloses the use.
		 */
		private static class FirstIncludingCodeAuditor extends SimpleViolationCodeAuditor {

			private ASTNode parentNodeOfIncluding;

			private int endPosition;

			private SimpleName current;

			private boolean previous;

			public FirstIncludingCodeAuditor(MethodCodeAnalyser analyser, AnalysisContext context, AnalysisItem item) {
				super(context, item);
				previous=false;
			}

			public boolean visit(SimpleName node) {
				if (node.getIdentifier().equals(current.getIdentifier())) {
					// Offsets of last characters; the identifiers are equal in length, so endNode
					// < endCurr means the occurrence starts earlier. Example: a current f at
					// offset 40 ends at 40, and an f at offset 12 ends at 12, so it counts as
					// earlier.
					int endCurr = current.getStartPosition() + current.getIdentifier().length() - 1;
					int endNode = node.getStartPosition() + node.getIdentifier().length() - 1;
					if (endNode < endCurr) {
						endPosition = endNode;
						parentNodeOfIncluding = node.getParent();
						ASTNode tmp1 = node.getParent();
						// For an earlier name with no enclosing assignment, such as the f inside
						// if (f != null), only its position and parent are recorded.
						while ((tmp1 != null) && (!(tmp1 instanceof Assignment)))
							tmp1 = tmp1.getParent();
						if(tmp1==null)
							return true;
						Assignment nodeParent = (Assignment) tmp1;
						Expression ex = withoutThis(nodeParent.getLeftHandSide());
						Expression ex2 = nodeParent.getRightHandSide();
						// It counts only when the name is the assignment target itself, compared
						// by printed text after stripping this.
						if (!ex.toString().equals(node.toString()))
							return true;
						if(ExpressionUtilities.resolveConstantExpressionValue(ex2)!=null) {
							ASTNode tmp = current.getParent();
							// The assignment's grandparent is the node holding its statement,
							// usually a block; the use must lie inside it, found by walking up
							// from the use and comparing by identity, since ASTNode.equals is
							// identity. An assignment inside an if branch therefore does not cover
							// a use after the if.
							while ((tmp != null) && (!tmp.equals(nodeParent.getParent().getParent())))
								tmp = tmp.getParent();
							if (tmp != null)
								previous = true;
						}
					}
					else {
						// The use itself and any later occurrence record the use's own position
						// and parent.
						endPosition = endCurr;
						parentNodeOfIncluding = current.getParent();
					}
				}
				return true;
			}

			public ASTNode getParentNodeOfIncluding() {
				return parentNodeOfIncluding;
			}

			public void setParentNodeOfIncluding(ASTNode parentNodeOfIncluding) {
				this.parentNodeOfIncluding = parentNodeOfIncluding;
			}

			public int getEndPosition() {
				return endPosition;
			}

			public void setEndPosition(int endPosition) {
				this.endPosition = endPosition;
			}

			public SimpleName getCurrent() {
				return current;
			}

			public void setCurrent(SimpleName current) {
				this.current = current;
			}

			public boolean isPrevious() {
				return previous;
			}

			public void setPrevious(boolean previous) {
				this.previous = previous;
			}
		}

		/**
		 * Searches an if, while or do condition for a non-null test of the variable set by the
		 * method analyser; visits only ever set match, so the caller resets it before each search.
		 */
		private static class ConditionAnalyser extends SimpleViolationCodeAuditor {

			private Expression variable;

			private Expression value;

			private boolean match;

			public ConditionAnalyser(MethodCodeAnalyser analyser, AnalysisContext context, AnalysisItem item) {
				super(context, item);
				match = false;
			}

			public boolean visit(InfixExpression node) {
				Expression leftOperand = node.getLeftOperand();
				Expression rightOperand = node.getRightOperand();
				// Operands are compared by printed text, so only f != null and null != f match, at
				// any depth of the condition, including inside &&; a check under || or ! proves
				// nothing, so those are not searched.
				if (node.getOperator() == InfixExpression.Operator.CONDITIONAL_OR)
					return false;
				// Example: with variable f, the condition f != null && g > 0 first reaches here
				// for the && node, which does not match, then for f != null, whose right operand
				// prints as null and left as f, so match becomes true.
				boolean isLeftNull = leftOperand.toString().equals("null");
				boolean isRightNull = rightOperand.toString().equals("null");
				boolean rEquals = variable.toString().equals(rightOperand.toString());
				boolean lEquals = variable.toString().equals(leftOperand.toString());
				if (isLeftNull && rEquals)
					if (node.getOperator().toString().equals("!="))
						match = true;
				if (isRightNull && lEquals)
					if (node.getOperator().toString().equals("!="))
						match = true;
				return true;
			}

			public boolean visit(PrefixExpression node) {
				return node.getOperator() != PrefixExpression.Operator.NOT;
			}

			public Expression getVariable() {
				return variable;
			}

			public void setVariable(Expression variable) {
				this.variable = variable;
			}

			public Expression getValue() {
				return value;
			}

			public void setValue(Expression value) {
				this.value = value;
			}

			public boolean isMatch() {
				return match;
			}

			public void setMatch(boolean match) {
				this.match = match;
			}
		}
		

		public MethodDeclaration getCurrent() {
			return currentMeth;
		}

		public void setCurrent(MethodDeclaration current) {
			this.currentMeth = current;
		}

		public void setParentAnalyser(FieldMayHaveNullValueCodeAuditor parentAnalyser) {
			this.parentAnalyser = parentAnalyser;
		}
	}
}
