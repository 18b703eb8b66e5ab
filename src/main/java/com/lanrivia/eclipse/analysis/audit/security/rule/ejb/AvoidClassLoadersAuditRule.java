/*
 * Reports use of java.lang.ClassLoader inside EJB bean methods by setting up the shared
 * BanClassesInEJBCodeAuditor with that one class name.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

public class AvoidClassLoadersAuditRule extends CompilationUnitAuditRule {
	protected static final String CLASS_LOADER_VIOLATION_ID =
		"com.lanrivia.assist.eclipse.audit.avoidClassLoaders.found"; //$NON-NLS-1$

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {		
		// false only narrows the method-call check; constructor calls and return types still match
		// subclasses of ClassLoader.
		return new BanClassesInEJBCodeAuditor(context,
											  this,
											  "java.lang.ClassLoader", //$NON-NLS-1$
											  false,
											  CLASS_LOADER_VIOLATION_ID);
	}
}
