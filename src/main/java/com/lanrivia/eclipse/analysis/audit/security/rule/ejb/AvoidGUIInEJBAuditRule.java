/*
 * Reports AWT and SWT GUI types used in EJB code by passing three base classes to
 * BanClassesInEJBCodeAuditor.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

public class AvoidGUIInEJBAuditRule extends CompilationUnitAuditRule {
	protected static final String GUI_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.avoidGUI.found";//$NON-NLS-1$
	private static final String[] GUI_CLASSES = { "java.awt.Component", "java.awt.MenuComponent","org.eclipse.swt.widgets.Widget" };//$NON-NLS-1$

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		// true lets method calls on any subclass count, such as java.awt.Button under Component,
		// as well as calls on the base classes.
		return new BanClassesInEJBCodeAuditor(context, this,
				GUI_CLASSES, 
				true, GUI_VIOLATION_ID);
	}
}
