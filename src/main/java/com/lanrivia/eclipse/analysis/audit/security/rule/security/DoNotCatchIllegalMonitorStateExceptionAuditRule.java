/*
 * Flags each catch clause whose caught variable resolves to the type
 * java.lang.IllegalMonitorStateException. The auditor takes the type from the exception variable's
 * binding, compares it with that name and raises a violation spanning the whole clause. A clause
 * whose binding cannot be resolved passes a null type to the comparison.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

/**
 * You should not directly catches an exception of type java.lang.IllegalMonitorStateException. Change
 * the typed of exception to a more generic exception
 *
 */
public class DoNotCatchIllegalMonitorStateExceptionAuditRule
  extends
    CompilationUnitAuditRule {


  public Analyzer createAnalyzer(AnalysisContext context) {
    return new TryToCatchIllegalMonitorStateExceptionCodeAuditor(this, context, this);
  }

  public static class TryToCatchIllegalMonitorStateExceptionCodeAuditor
    extends
      SimpleViolationCodeAuditor {

    /**
     * Fixed identifier under which every violation from this auditor is reported.
     */
    private final String VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.doNotCatchIllegalMonitorStateException.try";
    private final String TYPE_OF_EXC = "java.lang.IllegalMonitorStateException";
    /**
     * Kept from construction; the check itself uses only the auditor's own constants.
     */
    final private DoNotCatchIllegalMonitorStateExceptionAuditRule rule;


    public TryToCatchIllegalMonitorStateExceptionCodeAuditor(DoNotCatchIllegalMonitorStateExceptionAuditRule rule, AnalysisContext context, AnalysisItem item) {
      super(context, item);
      this.rule = rule;
    }


    public boolean visit(CatchClause node) {
      IVariableBinding binding = node.getException().resolveBinding();
      // An exception whose binding cannot be resolved has no type to compare.
      ITypeBinding typeBind = binding == null ? null : binding.getType();
      if (ITypeBindingUtilities.isType(typeBind, TYPE_OF_EXC)) {
        // The violation covers the whole catch clause, not only its exception type.
        createViolation(node,
            VIOLATION_ID,
            AbstractAuditRule.EMPTY_PARAMETERS);
      }
      // Returns true so catch clauses nested inside this one are checked as well.
      return true;
    }


  }


}
