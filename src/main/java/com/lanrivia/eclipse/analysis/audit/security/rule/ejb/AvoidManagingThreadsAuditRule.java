/*
 * Reports method calls on java.lang.Thread made in EJB code. The auditor overrides visit0 from
 * MethodInvocationInBeanCodeAuditor. Each invocation it is given that ASTUtils.isMethod matches
 * against java.lang.Thread is reported once, with null passed as the method-name argument.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import org.eclipse.jdt.core.dom.MethodInvocation;

public class AvoidManagingThreadsAuditRule extends CompilationUnitAuditRule {
	
	protected static final String MANAGED_THREAD_VIOLATION_ID =
		"com.lanrivia.assist.eclipse.audit.avoidManagingThreads.managed"; //$NON-NLS-1$

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new AvoidManagingThreadsCodeAuditor(this, context, this);
	}
	
	public static class AvoidManagingThreadsCodeAuditor extends MethodInvocationInBeanCodeAuditor {
		final AvoidManagingThreadsAuditRule rule;
		public AvoidManagingThreadsCodeAuditor(AvoidManagingThreadsAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}
		@Override
		public boolean visit0(MethodInvocation node) {
			if(ASTUtils.isMethod(node, "java.lang.Thread", null)) { //$NON-NLS-1$
				createViolation(node, MANAGED_THREAD_VIOLATION_ID,
								AbstractAuditRule.EMPTY_PARAMETERS);
			}
			// Returns true in every case, whether or not a violation was created.
			return true;
		}
	}
}
