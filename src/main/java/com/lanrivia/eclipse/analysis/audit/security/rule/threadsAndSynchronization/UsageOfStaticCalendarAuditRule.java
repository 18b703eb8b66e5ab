package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

public class UsageOfStaticCalendarAuditRule extends CompilationUnitAuditRule
{
	private static final String CLASS_SIGNATURE = "java.util.Calendar";
	private static final String VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.usageOfStaticCalendar.usage";

	/**
	 * Creates the <code>Analyzer</code> that will be used to locate usages of static
	 * <code>Calendar</code> fields.
	 *
	 * @param context an <code>AnalysisContext</code> value
	 *
	 * @return an <code>Analyzer</code> value
	 */
	public Analyzer createAnalyzer(AnalysisContext context)
	{
		// Same setup as the DateFormat rule with a different type name and id; the class signature
		// is a dotted name, not a descriptor.
		FieldAccessCodeAuditor codeAuditor = new FieldAccessCodeAuditor(context, this);
		codeAuditor.setClassSignature(CLASS_SIGNATURE);
		codeAuditor.setViolationId(VIOLATION_ID);
		codeAuditor.setParameters(EMPTY_PARAMETERS);
		
		return codeAuditor;
	}
}
