/*
 * Reports use of java.net.ServerSocket in EJB code through BanClassesInEJBCodeAuditor, using that
 * single class name.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

public class AvoidSocketsInEJBAuditRule extends CompilationUnitAuditRule {
	protected static final String SOCKET_VIOLATION_ID =
		"com.lanrivia.assist.eclipse.audit.avoidSockets.found"; //$NON-NLS-1$

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		// true makes calls on methods declared in ServerSocket subclasses match as well, not only
		// constructor calls and return types.
		return new BanClassesInEJBCodeAuditor(context,
											  this,
											  "java.net.ServerSocket", //$NON-NLS-1$
											  true,
											  SOCKET_VIOLATION_ID);
	}
}
