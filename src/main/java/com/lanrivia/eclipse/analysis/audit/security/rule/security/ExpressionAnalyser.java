/*
 * Visitor that records whether one given SimpleName node occurs in the subtree it is accepted on.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.SimpleName;

public class ExpressionAnalyser extends SimpleViolationCodeAuditor {

  private SimpleName variableName;
  private boolean containVariable;

  public ExpressionAnalyser(AnalysisContext context, AnalysisItem item) {
    super(context, item);
  }

  public boolean visit(SimpleName node) {
    // ASTNode.equals is identity, so only that exact node object sets the flag, not another name
    // with the same text.
    if (node.equals(variableName)) {
      // Once set, the flag stays true; reusing the analyser requires setContainVariable(false)
      // first.
      setContainVariable(true);
    }

    return true;
  }

  public SimpleName getVariableName() {
    return variableName;
  }

  public void setVariableName(SimpleName variableName) {
    this.variableName = variableName;
  }

  public boolean isContainVariable() {
    return containVariable;
  }

  public void setContainVariable(boolean containVariable) {
    this.containVariable = containVariable;
  }
}
