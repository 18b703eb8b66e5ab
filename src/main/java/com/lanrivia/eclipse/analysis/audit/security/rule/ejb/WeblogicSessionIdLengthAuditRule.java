/*
 * Reports a Weblogic session-descriptor whose IDLength parameter is below 24. For each
 * session-param child, visitConfigurationElement collects the param-name text and the trimmed
 * param-value character data. If the name is IDLength, it parses the value and flags the value's
 * text node when it is under 24. Parameters with other names, or with values that do not parse,
 * are left alone.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLCharData;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

/**
 * Checks the Weblogic deployment descriptor to make sure 
 * the session id is at least 24 characters long.
 */
public class WeblogicSessionIdLengthAuditRule extends XMLFileAuditRule
{
  protected static final String LENGTH_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.weblogicSessionIdLength.short";
  /**
   * Together with DTD_URL, this is passed to the base auditor, so only session-descriptor elements
   * reach visitConfigurationElement.
   */
  private static final String[] NODE_PARENTS = { "session-descriptor" };
  private static final String DTD_URL = 
    "http://www.bea.com/servers/wls700/dtd/weblogic700-web-jar.dtd"; 

  public Analyzer createAnalyzer(AnalysisContext context)
  {
    return new WeblogicSessionIdLengthAuditor(this, context, this);
  }

  public static class WeblogicSessionIdLengthAuditor extends XMLConfigurationAuditor
  {
    public WeblogicSessionIdLengthAuditor(WeblogicSessionIdLengthAuditRule r,
                                   AnalysisContext context,
                                   AnalysisItem snippet)
    {
      super(context, snippet, DTD_URL, NODE_PARENTS);
    }
    
    protected void visitConfigurationElement(XMLElement node)
    {
      // find session-param elements...
      XMLNode[] children = node.getChildren();
      for(int i = 0; i < children.length; i++)
      {
        if (children[i] instanceof XMLElement)
        {      
          XMLElement el = (XMLElement)children[i];
          if (SESSION_PARAM.equals(el.getTagName()))
          {
            // get param settings
            String name = null;
            String value = null;
            // Kept so the violation can point at the value's text node rather than at the
            // parameter element.
            XMLCharData valueDataNode = null;
            XMLNode[] paramChildren = el.getChildren();
            for (int j = 0; j < paramChildren.length; j++)
            {
              if(paramChildren[j] instanceof XMLElement)
              {
                XMLElement child = (XMLElement)paramChildren[j];
                // If a session-param repeats param-name or param-value, the last one seen wins.
                if (PARAM_NAME.equals(child.getTagName()))
                {
                   name = getEnclosedString(child);
                }
                else if (PARAM_VALUE.equals(child.getTagName()))
                {
                  valueDataNode = getEnclosedCharData(child);
                  if (valueDataNode != null && valueDataNode.getData() != null)
                  {
                    // Trimming lets a value written as " 32 " parse as 32.
                    value = valueDataNode.getData().trim();
                  }
                 }
               }
            }
            // Case-sensitive, so a parameter named idlength does not match.
            if (IDLENGTH.equals(name))
            {
              try
              {
                // A missing param-value leaves value null, and parseInt(null) throws
                // NumberFormatException, so createViolation is only reached when valueDataNode is
                // set.
                int intval = Integer.parseInt(value);
                // Example: 16 is reported, while 24 and 32 are not.
                if (intval < 24)
                {
                  createViolation(valueDataNode, LENGTH_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
                }
              }
              catch(NumberFormatException ne)
              {
              }
            }
          }
        } 
      }
    }
  }
  
  private static final String PARAM_NAME = "param-name";
  private static final String PARAM_VALUE = "param-value";
  private static final String SESSION_PARAM = "session-param";
  private static final String IDLENGTH = "IDLength";
}
