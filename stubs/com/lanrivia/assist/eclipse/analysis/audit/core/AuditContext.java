/*
 * Stand-in for the analysis engine's AuditContext (the engine cannot be had): the target under
 * analysis and the violations that every analyzer of the run adds.
 */
package com.lanrivia.assist.eclipse.analysis.audit.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;

public class AuditContext implements AnalysisContext {

	private final List<AuditViolationImpl> violations = new ArrayList<AuditViolationImpl>();
	private final IProgressMonitor monitor = new NullProgressMonitor();
	private AnalysisTarget currentTarget;

	public AnalysisTarget getCurrentTarget() {
		return currentTarget;
	}

	public void setCurrentTarget(AnalysisTarget target) {
		currentTarget = target;
	}

	public IProgressMonitor getSafeProgressMonitor() {
		return monitor;
	}

	public void addViolation(AuditViolationImpl violation) {
		violations.add(violation);
	}

	public List<AuditViolationImpl> getViolations() {
		return violations;
	}
}
