/*
 * Stand-in for the analysis engine's CompilationUnitAuditRule (the engine cannot be had): a rule
 * over the project's .java files.
 */
package com.lanrivia.assist.eclipse.analysis.audit.rule;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.jdt.CompilationUnitAnalysisTarget;

public abstract class CompilationUnitAuditRule extends AbstractAuditRule {

	public boolean isAppropriateFor(AnalysisTarget target) {
		return target instanceof CompilationUnitAnalysisTarget;
	}
}
