/*
 * Reports a method call when a parameter whose declared source name contains "password", in any
 * letter case, receives an argument handed to passwordPassed by the inherited auditor.
 * passwordPassed gets the call, its declaring type, its binding and the parameter index. The name
 * test reads names from the JDT model method, so no violation is raised when that method cannot be
 * found.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;
import com.lanrivia.eclipse.analysis.utils.MethodFinder;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * This rule finds places where a password is passed to a method parameter
 * whose name contains "password".
 */
public class PlainTextPasswordAuditRule extends CompilationUnitAuditRule {

	protected static final String PLAIN_TEXT_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.plainTextPassword.found";

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new PlainTextPasswordCodeAuditor(this, context, this);
	}

	public static class PlainTextPasswordCodeAuditor extends
			PasswordPassedToMethodCodeAuditor {

		final PlainTextPasswordAuditRule auditRule;

		public PlainTextPasswordCodeAuditor(
				PlainTextPasswordAuditRule rule, AnalysisContext context,
				AnalysisItem item) {

			super(context, item);
			auditRule = rule;
		}

		protected void passwordPassed(MethodInvocation node,
				ITypeBinding type, IMethodBinding binding, int paramNumber,
				Expression param) {

			// The model method is looked up by the declaring type's qualified name, the method
			// name and the binding's JDT signature, because parameter names are read from the
			// IMethod rather than the binding.
			IMethod method = MethodFinder.findMethod(type.getQualifiedName(),
					binding.getName(),
					ASTUtils.computeJDTSignature(binding));

			try {
				// The name is upper-cased before the search, so "userPassword" becomes
				// "USERPASSWORD" and matches. A null lookup, or a JavaModelException while reading
				// the names, ends the check with no violation.
				if (method != null
						&& method.getParameterNames()[paramNumber].toUpperCase()
								.indexOf("PASSWORD") > -1) {
					createViolation(node,
							PlainTextPasswordAuditRule.PLAIN_TEXT_VIOLATION_ID,
							EMPTY_PARAMETERS);
				}
			}
			catch (JavaModelException e) {
				// do nothing
			}
		}
	}
}
