package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

/**
 * Rule for fields that could be declared final. Its auditor does not visit any nodes, so it
 * reports nothing.
 *
 */
public class FieldCouldBeFinalAuditRule extends CompilationUnitAuditRule {

  protected static final String FIELD_FINAL_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.fieldCouldBeFinal.found";

  public Analyzer createAnalyzer(AnalysisContext context) {
    return new FieldCouldBeFinalAuditor(this, context);
  }

  /**
   * Overrides no visit method, so this auditor creates no violations and FIELD_FINAL_VIOLATION_ID
   * is never raised here.
   */
  public static class FieldCouldBeFinalAuditor extends SimpleViolationCodeAuditor {

    final private FieldCouldBeFinalAuditRule rule;

    public FieldCouldBeFinalAuditor(FieldCouldBeFinalAuditRule rule, AnalysisContext context) {
      super(context, rule);
      this.rule = rule;
    }
  }
}
