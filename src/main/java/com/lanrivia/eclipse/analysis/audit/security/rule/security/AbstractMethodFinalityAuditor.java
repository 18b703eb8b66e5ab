package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

/**
 * The base of the auditors that report methods by whether they can be overridden.
 */
public abstract class AbstractMethodFinalityAuditor extends SimpleViolationCodeAuditor {

	/**
	 * Adds nothing to the base constructor; the context and item are passed on unchanged.
	 */
	public AbstractMethodFinalityAuditor(AnalysisContext context, AnalysisItem item) {
		super(context, item);
	}
}
