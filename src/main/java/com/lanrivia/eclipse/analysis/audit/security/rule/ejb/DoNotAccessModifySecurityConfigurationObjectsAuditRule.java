/*
 * Reports calls made inside EJB bean methods, as judged by ASTUtils.isNodeInEjbBeanMethod, to get
 * or set methods on a receiver whose static type is in a package whose name starts with
 * java.security. Calls with no explicit receiver expression, or whose receiver type or package
 * cannot be resolved, are passed over.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class DoNotAccessModifySecurityConfigurationObjectsAuditRule extends CompilationUnitAuditRule
{
  public Analyzer createAnalyzer(AnalysisContext context)
  {
    return new TryToAccessModifySecurityConfigurationObjectsCodeAuditor(this, context, this);
  }

  public static class TryToAccessModifySecurityConfigurationObjectsCodeAuditor extends SimpleViolationCodeAuditor
  {
    private final String VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.doNotAccessModifySecurityConfigurationObjects.try";
    /**
     * Matched as a prefix, so subpackages such as java.security.cert match too.
     */
    private final String PACKAGE = "java.security";

    public TryToAccessModifySecurityConfigurationObjectsCodeAuditor(DoNotAccessModifySecurityConfigurationObjectsAuditRule r, AnalysisContext context, AnalysisItem snippet)
    {
      super(context, snippet);
    }

    public boolean visit(MethodInvocation node)
    {
      if(ASTUtils.isNodeInEjbBeanMethod( node ))
      {
        Expression exp = node.getExpression();
        // A call with no receiver expression, such as a plain foo() call, has nothing to resolve
        // and is skipped.
        if(exp == null) return true;
        ITypeBinding binding = exp.resolveTypeBinding();
        // A receiver whose type cannot be resolved is not reported.
        if(binding == null) return true;
        IPackageBinding packageBind = binding.getPackage();
        if(packageBind == null) return true;
        String packName = packageBind.getName();
        if(packName.indexOf(PACKAGE) == 0)
        {
          String name = node.getName().getIdentifier();
          // Only the start of the method name is tested: getPermissions and setPolicy are
          // reported, while implies is not.
          if(name.indexOf("get") == 0 || name.indexOf("set") == 0)
          {
            createViolation(node, VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
          }
        }
      }
      // Returning true keeps visiting the call's receiver and arguments, so nested calls are
      // checked as well.
      return true;
    }
  }
}
