/*
 * Flags calls to sendRedirect declared on javax.servlet.http.HttpServletResponse whose first
 * argument mentions a password. The auditor visits each method invocation and, on a match, runs a
 * PasswordsFinder over that argument's subtree. The finder reports string literals and
 * constant-valued names whose string value contains "password", and variable names that contain
 * it, each test ignoring case. Violations are raised through the enclosing auditor, so one
 * argument can yield several.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * This rule finds places where HttpServletResponse.sendRedirect is called,
 * passing in a hard-coded or dynamically constructed string containing a
 * password.
 */
public class RedirectedWithPasswordAuditRule extends CompilationUnitAuditRule {

	protected static final String REDIRECTED_PASSWORD_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.redirectedWithPassword.found";

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new RedirectedWithPasswordCodeAuditor(this, context, this);
	}

	public static class RedirectedWithPasswordCodeAuditor extends
			SimpleViolationCodeAuditor {

		final RedirectedWithPasswordAuditRule auditRule;
		
		public RedirectedWithPasswordCodeAuditor(
				RedirectedWithPasswordAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			
			super(context, item);

			auditRule = rule;
		}

		/**
		 * Returning true in every case keeps the walk going into arguments and nested calls, so a
		 * sendRedirect inside another call's argument is still checked. Calls whose binding cannot
		 * be resolved are passed over, since no declaring type is known.
		 */
		@SuppressWarnings("unchecked")
		public boolean visit(MethodInvocation node) {
			IMethodBinding binding = node.resolveMethodBinding();

			if (binding == null) {
				return true;
			}
			
			ITypeBinding type = binding.getDeclaringClass();

			if (binding.getName().equals("sendRedirect")
					&& ITypeBindingUtilities.isType(type,
							"javax.servlet.http.HttpServletResponse")) {

				List<Expression> args = node.arguments();
				
				// Only the first argument is inspected, and a call with no arguments is skipped.
				if(args != null && args.size() > 0) {
					Expression arg = args.get(0);
					
					if(arg != null) {
						arg.accept(new PasswordsFinder(this));
					}
				}
			}

			return true;
		}
		
		private static class PasswordsFinder extends ASTVisitor {

			final RedirectedWithPasswordCodeAuditor auditor;
			
			private PasswordsFinder(RedirectedWithPasswordCodeAuditor auditor) {
				this.auditor = auditor;
			}
			
			/**
			 * Every simple name inside the argument is tested, including identifiers deep in
			 * expressions such as base + pwd.
			 */
			public boolean visit(SimpleName node) {
				handleVarName(node, ASTNodeUtilities.getVariableBinding(node), node.getIdentifier());
				
				return true;
			}
			
			/**
			 * The qualifier is also checked on its own; the final SimpleName is the name checked
			 * here, so it is not visited again.
			 */
			public boolean visit(QualifiedName node) {
				handleVarName(node, ASTNodeUtilities.getVariableBinding(node), node.getName().getIdentifier());
				node.getQualifier().accept(this);

				return false;
			}
			
			/**
			 * The literal is checked by its unescaped value, so "page?password=x" is reported.
			 */
			public boolean visit(StringLiteral node) {
				handleStringValue(node, node.getLiteralValue());
				
				return true;
			}
			
			/**
			 * A constant value takes precedence over the name. For a field PASSWORD_KEY = "pwd",
			 * the value "PWD" is tested and nothing is reported. A non-constant local named
			 * userPassword is reported by its name. Names that resolve to no variable binding are
			 * ignored.
			 */
			private void handleVarName(Name node, IVariableBinding binding, String name) {
				if(binding == null) {
					return;
				}
				
				// First, resolve the value of the expression
				Object value = ExpressionUtilities.resolveConstantExpressionValue(node);
				if(value != null && value instanceof String) {
					handleStringValue(node, (String) value);
				}
				else if (name.toUpperCase().indexOf("PASSWORD") > -1) {
					auditor.createViolation(node,
							RedirectedWithPasswordAuditRule.REDIRECTED_PASSWORD_VIOLATION_ID,
							EMPTY_PARAMETERS);
				}
			}
			
			/**
			 * Shared by literals and constant-valued names; the upper-case search matches any
			 * casing, such as "Password" or "passWORD".
			 */
			private void handleStringValue(Expression node, String value) {
				if(value == null) {
					return;
				}
				
				if (value.toUpperCase().indexOf("PASSWORD") > -1) {
					auditor.createViolation(node,
							RedirectedWithPasswordAuditRule.REDIRECTED_PASSWORD_VIOLATION_ID,
							EMPTY_PARAMETERS);
				}
			}
		}
	}
}
