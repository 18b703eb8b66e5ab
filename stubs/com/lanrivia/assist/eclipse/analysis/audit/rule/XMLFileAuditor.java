/*
 * Stand-in for the analysis engine's XMLFileAuditor (the engine cannot be had): the analyzer of an
 * XML target, accepted by the target's parsed document. Violations go to the run's shared context.
 */
package com.lanrivia.assist.eclipse.analysis.audit.rule;

import com.lanrivia.assist.eclipse.analysis.audit.core.AuditContext;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.jlib.xml.XMLVisitor;

public abstract class XMLFileAuditor extends XMLVisitor implements Analyzer {

	private final AnalysisContext context;
	private final AnalysisItem item;

	public XMLFileAuditor(AnalysisContext context, AnalysisItem item) {
		this.context = context;
		this.item = item;
	}

	public AnalysisContext getContext() {
		return context;
	}

	public AnalysisItem getAnalysisItem() {
		return item;
	}

	public void addViolation(AuditViolationImpl violation) {
		((AuditContext) context).addViolation(violation);
	}
}
