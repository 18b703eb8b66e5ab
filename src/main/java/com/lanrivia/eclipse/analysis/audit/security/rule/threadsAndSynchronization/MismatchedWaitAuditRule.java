/*
 * Flags wait() calls made without holding the lock of the object they are called on. Each method
 * body is sent to a MethodInvocationFinder set up with the Object.wait() signature, an empty
 * parameter list and this rule's violation id. The rule passes itself as the analysis item when it
 * builds the auditor.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class MismatchedWaitAuditRule extends CompilationUnitAuditRule {

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new MismatchedWaitCodeAuditor(this, context, this);
	}
	
	public static class MismatchedWaitCodeAuditor extends SimpleViolationCodeAuditor {
		private final String[] WAIT_METHOD_SIGNATURE;
		private static final String VIOLATION_ID = "com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization.mismatchedWait.wrong";
	
		private MethodInvocationFinder finder;
		
		final MismatchedWaitAuditRule rule;

		public MismatchedWaitCodeAuditor(MismatchedWaitAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			// Only the no-argument wait() is listed here.
			WAIT_METHOD_SIGNATURE = new String[] {
				"java.lang.Object.wait()"
			};
			finder = new MethodInvocationFinder(context, item);
			finder.setMethodSignature(WAIT_METHOD_SIGNATURE);
			finder.setParams(AbstractAuditRule.EMPTY_PARAMETERS);
			finder.setViolationId(VIOLATION_ID);
		}
		
		@Override
		public boolean visit(MethodDeclaration node) {
			// A method without a body, such as an abstract one, is skipped. The same finder is
			// reused from one body to the next.
			Block body = node.getBody();
			if(body != null)
				body.accept(finder);
			
			// The finder has walked the methods of classes declared in the body too, so they are not
			// visited again.
			return false;
		}
	}	
}
