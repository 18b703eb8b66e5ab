/*
 * Abstract base that finds calls to Properties.getProperty or ResourceBundle.getString whose first
 * argument resolves to a constant string containing "PASSWORD" in any case. Each match, with that
 * key, is passed to handlePasswordGetterNode, which subclasses implement.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

public abstract class PasswordDetectingCodeAuditor extends SimpleViolationCodeAuditor 
{
    public PasswordDetectingCodeAuditor(AnalysisContext context, AnalysisItem item) 
    {
        super(context, item);
    }

    public boolean visit(MethodInvocation node) 
    {
        IMethodBinding binding = node.resolveMethodBinding();
        // Any other method, or an unresolved call, is passed over, but its children are still
        // visited.
        if (binding == null || (!(ASTUtils.isMethod(binding, "java.util.Properties", "getProperty") ||
                ASTUtils.isMethod(binding, "java.util.ResourceBundle", "getString")))) 
        {
            return true;
        }

        List args = node.arguments();
        if (args != null && args.size() > 0) 
        {
            Expression arg = (Expression)args.get(0);
            Object value = ExpressionUtilities.resolveConstantExpressionValue(arg);
            if (value != null && value instanceof String) 
            {
                String param = (String)value;
                // The key is upper-cased first, so "db.Password" and "user_password" both match.
                if (param.toUpperCase().indexOf("PASSWORD") > -1) 
                {
                    handlePasswordGetterNode(node, param);
                }
            }
        }
        // True in every case, so calls nested inside arguments are visited as well.
        return true;
    }

    protected abstract void handlePasswordGetterNode(
            MethodInvocation node, String propName);
}
