/*
 * Flags notify() and notifyAll() calls made without holding the lock of the object they are called
 * on. The rule builds one auditor, passing itself as the analysis item. That auditor sets up a
 * MethodInvocationFinder with the two Object signatures, an empty parameter list and its violation
 * id. It then hands the finder the body of each method declaration it meets.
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

public class MismatchedNotifyAuditRule extends CompilationUnitAuditRule {
	
	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new MismatchedNotifyCodeAuditor(this, context, this);
	}

	public static class MismatchedNotifyCodeAuditor extends SimpleViolationCodeAuditor {

		private static final String VIOLATION_ID = "com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization.mismatchedNotify.wrong";
		private final String[] NOTIFY_METHODS_SIGNATURE;
		private MethodInvocationFinder finder;
		final MismatchedNotifyAuditRule rule;

		public MismatchedNotifyCodeAuditor(MismatchedNotifyAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			NOTIFY_METHODS_SIGNATURE = new String[] {
				"java.lang.Object.notify()",  
				"java.lang.Object.notifyAll()"
			};
			// One finder serves every method body. Its visit stores nothing between bodies,
			// because each check reads only the tree around the call.
			finder = new MethodInvocationFinder(context, item);
			finder.setMethodSignature(NOTIFY_METHODS_SIGNATURE);
			finder.setParams(AbstractAuditRule.EMPTY_PARAMETERS);
			finder.setViolationId(VIOLATION_ID);
		}
		
		@Override
		public boolean visit(MethodDeclaration node) {
			// A method without a body, such as an abstract one, is skipped.
			Block body = node.getBody();
			if(body != null)
				body.accept(finder);
			
			// The finder has walked the methods of classes declared in the body too, so they are not
			// visited again.
			return false;
		}
	
	}	
}
