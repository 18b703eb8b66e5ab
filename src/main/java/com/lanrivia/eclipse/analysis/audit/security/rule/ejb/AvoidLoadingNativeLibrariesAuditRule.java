package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class AvoidLoadingNativeLibrariesAuditRule extends CompilationUnitAuditRule {
	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {		
		return new AvoidLoadingNativeLibrariesCodeAuditor(this, context, this);
	}
	
	/**
	 * Flags System.loadLibrary calls inside EJB bean methods. System.load and statically imported
	 * loadLibrary calls are not reported.
	 */
	public static class AvoidLoadingNativeLibrariesCodeAuditor extends SimpleViolationCodeAuditor {
		private final String VIOLATION_ID;
		private final String CLASS_SIGNATURE;
		private final String METHOD_NAME;
		final AvoidLoadingNativeLibrariesAuditRule rule;
		public AvoidLoadingNativeLibrariesCodeAuditor(AvoidLoadingNativeLibrariesAuditRule rule,
													  AnalysisContext context,
													  AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.avoidLoadingNativeLibraries.avoid";//$NON-NLS-1$
			CLASS_SIGNATURE = "java.lang.System";//$NON-NLS-1$
			METHOD_NAME = "loadLibrary"; //$NON-NLS-1$
		}
		@Override
		public boolean visit(MethodInvocation node) {
			if(ASTUtils.isNodeInEjbBeanMethod(node)) {
				
				Expression exp = node.getExpression();

				// check if the method is being invoked under no particular receiver
				if(exp == null ) return true;

				// get the type binding to check if the receiver is an instance of the class in question
				ITypeBinding typeExpr = exp.resolveTypeBinding();

				// check whether the receiver is java.lang.System
				if(ITypeBindingUtilities.isType(typeExpr,  CLASS_SIGNATURE)) {
					// now check for method named loadLibrary
					IMethodBinding methodBinding = node.resolveMethodBinding();
					// Only the method name is compared, so any overload of loadLibrary matches.
					// resolveMethodBinding yields null when bindings are unavailable, and then
					// nothing is reported.
					if(methodBinding != null && methodBinding.getName().equals(METHOD_NAME)) {
						createViolation(node, VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
					}
				}
			}
			return true; // keep visiting so that nested invocations in the arguments are checked too
		}
	}
}
