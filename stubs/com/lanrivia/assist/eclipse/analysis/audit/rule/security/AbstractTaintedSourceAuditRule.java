/*
 * Stand-in for the analysis engine's AbstractTaintedSourceAuditRule (the engine cannot be had): reports
 * a call to one of the rule's sink methods that is given a value a web request supplies. Taint flows
 * within a method body only.
 */
package com.lanrivia.assist.eclipse.analysis.audit.rule.security;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractCodeAuditor;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

public abstract class AbstractTaintedSourceAuditRule extends CompilationUnitAuditRule {

	private static final String VIOLATION_ID_PREFIX = "com.lanrivia.assist.eclipse.audit."; //$NON-NLS-1$

	/** The calls whose result a web request supplies. */
	private static final MethodDescriptor[] SOURCE_METHODS = {
		new MethodDescriptor("javax.servlet.ServletRequest.getParameter"), //$NON-NLS-1$
		new MethodDescriptor("javax.servlet.ServletRequest.getParameterValues"), //$NON-NLS-1$
		new MethodDescriptor("javax.servlet.ServletRequest.getHeader"), //$NON-NLS-1$
		new MethodDescriptor("javax.servlet.ServletRequest.getQueryString") }; //$NON-NLS-1$

	public abstract MethodDescriptor[] getDefaultSinkMethods();

	public String getTaintedSourceViolationID() {
		return VIOLATION_ID_PREFIX;
	}

	public String getDeepDepthViolationID() {
		return VIOLATION_ID_PREFIX;
	}

	public String getLargeFanViolationID() {
		return VIOLATION_ID_PREFIX;
	}

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new TaintedSourceAuditor(context, this);
	}

	private static class TaintedSourceAuditor extends AbstractCodeAuditor {

		private final AbstractTaintedSourceAuditRule rule;
		/** The local variables last assigned a tainted value. */
		private final Set<IBinding> taintedVariables = new HashSet<IBinding>();

		TaintedSourceAuditor(AnalysisContext context, AbstractTaintedSourceAuditRule rule) {
			super(context, rule);
			this.rule = rule;
		}

		public void endVisit(VariableDeclarationFragment node) {
			setTainted(node.resolveBinding(), isTainted(node.getInitializer()));
		}

		public void endVisit(Assignment node) {
			if (node.getLeftHandSide() instanceof Name)
				setTainted(((Name) node.getLeftHandSide()).resolveBinding(), isTainted(node.getRightHandSide()));
		}

		public void endVisit(MethodInvocation node) {
			checkSink(node, node.resolveMethodBinding(), node.arguments());
		}

		public void endVisit(ClassInstanceCreation node) {
			checkSink(node, node.resolveConstructorBinding(), node.arguments());
		}

		private void setTainted(IBinding variable, boolean tainted) {
			if (!(variable instanceof IVariableBinding) || ((IVariableBinding) variable).isField())
				return;
			if (tainted)
				taintedVariables.add(variable);
			else
				taintedVariables.remove(variable);
		}

		private void checkSink(Expression call, IMethodBinding method, List<?> arguments) {
			if (matches(rule.getDefaultSinkMethods(), method) && anyTainted(arguments))
				addViolation(new AuditViolationImpl(rule.getTaintedSourceViolationID(), context,
					call.getStartPosition(), call.getStartPosition() + call.getLength(), AbstractAuditRule.EMPTY_PARAMETERS));
		}

		private static boolean matches(MethodDescriptor[] descriptors, IMethodBinding method) {
			for (MethodDescriptor descriptor : descriptors)
				if (descriptor.isIncluded(method))
					return true;
			return false;
		}

		private boolean anyTainted(List<?> expressions) {
			for (Object expression : expressions)
				if (isTainted((Expression) expression))
					return true;
			return false;
		}

		private boolean isTainted(Expression expression) {
			if (expression instanceof ParenthesizedExpression)
				return isTainted(((ParenthesizedExpression) expression).getExpression());
			if (expression instanceof CastExpression)
				return isTainted(((CastExpression) expression).getExpression());
			if (expression instanceof Name)
				return taintedVariables.contains(((Name) expression).resolveBinding());
			if (expression instanceof InfixExpression) {
				InfixExpression infix = (InfixExpression) expression;
				return isTainted(infix.getLeftOperand()) || isTainted(infix.getRightOperand()) || anyTainted(infix.extendedOperands());
			}
			if (expression instanceof ClassInstanceCreation)
				return anyTainted(((ClassInstanceCreation) expression).arguments());
			if (expression instanceof MethodInvocation) {
				MethodInvocation call = (MethodInvocation) expression;
				return matches(SOURCE_METHODS, call.resolveMethodBinding()) || isTainted(call.getExpression()) || anyTainted(call.arguments());
			}
			return false;
		}
	}
}
