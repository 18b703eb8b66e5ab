package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

public class UsageOFStaticDateFormatAuditRule extends CompilationUnitAuditRule
{
	private static final String CLASS_SIGNATURE = "java.text.DateFormat";
	private static final String VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.usageOFStaticDateFormat.usage";

	/**
	 * Creates the <code>Analyzer</code> that will be used to locate usages of static
	 * <code>DateFormat</code> fields.
	 *
	 * @param context an <code>AnalysisContext</code> value
	 *
	 * @return an <code>Analyzer</code> value
	 */
	public Analyzer createAnalyzer(AnalysisContext context)
	{
		// The rule reuses the generic field-access auditor; the class signature is a dotted type
		// name, not a descriptor, and the violation id tags each report.
		FieldAccessCodeAuditor codeAuditor = new FieldAccessCodeAuditor(context, this);
		codeAuditor.setClassSignature(CLASS_SIGNATURE);
		codeAuditor.setViolationId(VIOLATION_ID);
		codeAuditor.setParameters(EMPTY_PARAMETERS);
		
		return codeAuditor;
	}
}
