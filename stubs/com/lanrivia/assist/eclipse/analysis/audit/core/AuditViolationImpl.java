/*
 * Stand-in for the analysis engine's violation (the engine cannot be had): a rule id on a range of
 * the current target, with its parameters and the parameters of its quick fix.
 */
package com.lanrivia.assist.eclipse.analysis.audit.core;

import java.util.HashMap;
import java.util.Map;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;

public class AuditViolationImpl {

	private final String id;
	private final AnalysisTarget target;
	private final int startIndex;
	private final int endIndex;
	private final Object[] parameters;
	private final Map<String, Object> resolutionParameters = new HashMap<String, Object>();

	public AuditViolationImpl(String id, AnalysisContext context, int startIndex, int endIndex, Object[] parameters) {
		this.id = id;
		this.target = context.getCurrentTarget();
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.parameters = parameters;
	}

	public void setResolutionParameter(String name, Object value) {
		resolutionParameters.put(name, value);
	}

	public Object getResolutionParameter(String name) {
		return resolutionParameters.get(name);
	}

	public String getId() {
		return id;
	}

	public AnalysisTarget getTarget() {
		return target;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
