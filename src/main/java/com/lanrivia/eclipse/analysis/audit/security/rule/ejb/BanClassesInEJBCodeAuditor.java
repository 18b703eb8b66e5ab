/*
 * Shared auditor that reports use of a set of banned classes in EJB bean code. Use means
 * constructing one of them, calling a method that ASTUtils.isMethod matches to one, or calling a
 * method whose return type is one of them or a subtype. Each rule chooses the class names, whether
 * method matching includes subclasses, and the violation id. Each offending node gets a single
 * violation, even when several names match it.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class BanClassesInEJBCodeAuditor extends MethodInvocationInBeanCodeAuditor {
	private final String[] classNames;
	private final String violationId;
	/**
	 * Passed only to ASTUtils.isMethod; the constructor check and the return-type check always
	 * accept subtypes.
	 */
	private final boolean banSubtypes;
	protected static final String[] EMPTY_PARAMETERS = new String[0];

	public BanClassesInEJBCodeAuditor(AnalysisContext context,
			AnalysisItem item, String className, boolean banSubtypes,
			String violationId) {
		super(context, item);
		this.classNames = new String[] { className };
		this.violationId = violationId;
		this.banSubtypes = banSubtypes;
	}
	
	public BanClassesInEJBCodeAuditor(AnalysisContext context,
			AnalysisItem item, String[] classNames, boolean banSubtypes,
			String violationId) {
		super(context, item);
		this.classNames = classNames;
		this.violationId = violationId;
		this.banSubtypes = banSubtypes;
	}
	
	protected boolean visit0(MethodInvocation node) {
		IMethodBinding binding = node.resolveMethodBinding();
		return visit(binding, node);
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		// A null node, or one outside a bean method, is skipped; returning true still lets
		// traversal continue.
		if (node == null || !ASTUtils.isNodeInEjbBeanMethod(node))
			return true;
		IMethodBinding binding = node.resolveConstructorBinding();

		// An unresolved constructor binding is null and is not reported.
		if (binding != null) {
			ITypeBinding type = binding.getDeclaringClass();
			for (int i = 0; i < classNames.length; i++) {
				if (ITypeBindingUtilities.isTypeOrSubtype(type, classNames[i])) {
					createViolation(node, violationId, EMPTY_PARAMETERS);
					return true;
				}
			}
		}
		return true;
	}

	protected boolean visit(IMethodBinding binding, ASTNode node) {
		if (binding == null) {
			return true;
		}
		for (int i = 0; i < classNames.length; i++) {
			// With the GUI class list, a call whose result is a java.awt.Button matches
			// java.awt.Component through the return-type test, even when the method's declaring
			// class does not match.
			if (ASTUtils.isMethod(binding, classNames[i], null, banSubtypes)
					|| ITypeBindingUtilities.isTypeOrSubtype(binding
							.getReturnType(), classNames[i])) {
				createViolation(node, violationId, EMPTY_PARAMETERS);
				// break keeps one violation per call even if a later class name would also match.
				break;
			}
		}
		return true;
	}

}
