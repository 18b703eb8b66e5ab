/*
 * Reports a web-app element that has no error page for java.lang.Throwable.
 * visitConfigurationElement scans the element's error-page children and, inside each one, its
 * exception-type children. The first exception-type whose enclosed string equals
 * java.lang.Throwable ends the check with no report. If the scan finishes without such a match,
 * one violation is raised on the web-app element itself.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

/**
 * Checks the J2EE deployment descriptor to make sure there is an error page set to catch
 * Throwable.
 */
public class MissingErrorPageAuditRule extends XMLFileAuditRule
{
  protected static final String MISSING_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.missingErrorPage.missing";
  private static final String[] NODE_PARENTS = { "web-app" };

  public Analyzer createAnalyzer(AnalysisContext context)
  {
    return new MissingErrorPageAuditor(this, context, this);
  }

  public static class MissingErrorPageAuditor extends XMLConfigurationAuditor
  {
    public MissingErrorPageAuditor(MissingErrorPageAuditRule r,
                                   AnalysisContext context,
                                   AnalysisItem snippet)
    {
      // No DTD location is passed; only the web-app chain selects elements.
      super(context, snippet, null, NODE_PARENTS);
    }
    
    protected void visitConfigurationElement(XMLElement node)
    {
      XMLNode[] children = node.getChildren();
      for(int i = 0; i < children.length; i++)
      {
        if (children[i] instanceof XMLElement)
        {      
          XMLElement child = (XMLElement)children[i];
          // Non-element children such as text are skipped; only error-page elements are searched.
          if (ERROR_PAGE.equals(child.getTagName()))
          {
            XMLNode[] params = child.getChildren();
            for (int j = 0; j < params.length; j++)
            {
              if (params[j] instanceof XMLElement)
              {
                XMLElement param = (XMLElement)params[j];
                if (EXC_TYPE.equals(param.getTagName()))
                {
                  String type = getEnclosedString(param);
                  // This is an exact, case-sensitive match, so an error page for
                  // java.lang.Exception alone does not satisfy the rule.
                  if (THROWABLE.equals(type))
                  {
                    return;
                  }
                }
              }
            }
          }
        } 
      }
      // This line is also reached when web-app has no children at all.
      createViolation(node, MISSING_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
    }
  }
  
  private static final String EXC_TYPE = "exception-type";
  private static final String THROWABLE = "java.lang.Throwable";
  private static final String ERROR_PAGE = "error-page";
}
