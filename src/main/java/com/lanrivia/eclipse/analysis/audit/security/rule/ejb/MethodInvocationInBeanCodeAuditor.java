/*
 * Limits method-invocation auditing to calls inside EJB bean methods. The final visit asks
 * ASTUtils.isNodeInEjbBeanMethod and hands matching calls to visit0, while any other call returns
 * true so traversal continues.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import org.eclipse.jdt.core.dom.MethodInvocation;

public abstract class MethodInvocationInBeanCodeAuditor extends SimpleViolationCodeAuditor
{
  public MethodInvocationInBeanCodeAuditor(AnalysisContext ctx, AnalysisItem snippet) { super(ctx, snippet); }

  public final boolean visit(MethodInvocation node)
  {
    if(ASTUtils.isNodeInEjbBeanMethod(node)) return visit0(node);
    return true;
  }
  /**
   * Its result becomes the result of visit.
   */
  protected abstract boolean visit0(MethodInvocation node);
}
