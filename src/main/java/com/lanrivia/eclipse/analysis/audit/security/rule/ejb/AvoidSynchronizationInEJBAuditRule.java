/*
 * Reports synchronization in EJB bean code, covering both synchronized blocks and methods declared
 * synchronized. The auditor handles the two node kinds in separate visit methods. Each one first
 * checks ASTUtils.isNodeInEjbBeanMethod and reports nothing outside bean methods. A synchronized
 * bean method that also contains a synchronized block is reported twice: once for the declaration
 * and once for the block.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SynchronizedStatement;

public class AvoidSynchronizationInEJBAuditRule extends CompilationUnitAuditRule {
	protected static final String SYNC_VIOLATION_ID =
		"com.lanrivia.assist.eclipse.audit.avoidSynchronization.found"; //$NON-NLS-1$

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new AvoidSynchronizationInEJBCodeAuditor(this, context, this);
	}
	
	public static class AvoidSynchronizationInEJBCodeAuditor extends SimpleViolationCodeAuditor {
		final AvoidSynchronizationInEJBAuditRule rule;
		public AvoidSynchronizationInEJBCodeAuditor(AvoidSynchronizationInEJBAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}
		@Override
		public boolean visit(SynchronizedStatement node) {
			// Outside bean methods it still returns true, so the children are visited.
			if(!ASTUtils.isNodeInEjbBeanMethod(node)) {
				return true;
			}
			
			createViolation(node, SYNC_VIOLATION_ID,
							AbstractAuditRule.EMPTY_PARAMETERS);
			return true;
		}

		public boolean visit(MethodDeclaration node) {
			if(!ASTUtils.isNodeInEjbBeanMethod(node)) {
				return true;
			}
			// Only the synchronized modifier counts here; a synchronized block in the body is
			// reported by the other visit method.
			if(Modifier.isSynchronized(node.getModifiers())) {
				createViolation(node, SYNC_VIOLATION_ID,
								AbstractAuditRule.EMPTY_PARAMETERS);
			}
			return true;
		}
	}
}
