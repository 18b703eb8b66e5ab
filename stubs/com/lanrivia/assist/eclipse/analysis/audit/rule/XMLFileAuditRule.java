/*
 * Stand-in for the analysis engine's XMLFileAuditRule (the engine cannot be had): a rule over the
 * project's .xml and .xmi files.
 */
package com.lanrivia.assist.eclipse.analysis.audit.rule;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;

public abstract class XMLFileAuditRule extends AbstractAuditRule {

	public boolean isAppropriateFor(AnalysisTarget target) {
		return target instanceof XMLFileAnalysisTarget;
	}
}
