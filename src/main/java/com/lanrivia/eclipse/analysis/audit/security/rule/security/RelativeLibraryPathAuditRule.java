package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class RelativeLibraryPathAuditRule extends CompilationUnitAuditRule {
	
	protected static final String REL_PATH_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.relativeLibraryPath.relative";

	/**
	 * The rule itself serves as both the owning rule and the analysis item.
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new RelativeLibraryPathCodeAuditor(this, context, this);
	}

	public static class RelativeLibraryPathCodeAuditor extends
			SimpleViolationCodeAuditor {

		final RelativeLibraryPathAuditRule auditRule;
		
		public RelativeLibraryPathCodeAuditor(
				RelativeLibraryPathAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			
			super(context, item);

			auditRule = rule;
		}

		@SuppressWarnings("unchecked")
		public boolean visit(MethodInvocation node) {
			IMethodBinding binding = node.resolveMethodBinding();

			if (binding == null) {
				return true;
			}
			
			// Only System.loadLibrary() is checked here; it is the most common
			// case and the easiest one in which to assess whether the string
			// might define a relative path
			
			// First verify that this is actually the method we've been looking for
			if (binding.getDeclaringClass().getQualifiedName().equals("java.lang.System")) {
				String mName = binding.getName();

				if ("loadLibrary".equals(mName)) {
					// loadLibrary takes exactly one argument, so index 0 always exists here.
					Expression valueExp = (Expression) node.arguments().get(0);

					if (valueExp != null) {
						// Find the string value of the expression
						Object value = ExpressionUtilities.resolveConstantExpressionValue(valueExp);

						// Only values that resolve to a constant String are checked. A library
						// name built at run time is never reported.
						if (value != null && value instanceof String) {
							String path = (String) value;

							// Note that this detects neither all exploitable behavior nor all relative path definitions,
							// as it only checks whether the value contains a "/" character.
							// This is really a proxy for a hard value which cannot be detected here
							if (path.indexOf("/") == -1) {
								createViolation(node,
										RelativeLibraryPathAuditRule.REL_PATH_VIOLATION_ID,
										EMPTY_PARAMETERS);
							}
						}
					}
				}
			}

			return true;
		}
	}	
}
