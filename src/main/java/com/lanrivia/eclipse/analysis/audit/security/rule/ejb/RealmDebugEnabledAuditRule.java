/*
 * Reports a JAASRealm debug attribute whose numeric value is greater than 2 in a Tomcat server
 * configuration. Realm elements under Engine, Host or Context reach visitConfigurationElement. It
 * checks the className attribute and then parses every attribute keyed debug.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;
import com.lanrivia.jlib.xml.XMLAttribute;
import com.lanrivia.jlib.xml.XMLElement;

/**
 * Checks the Tomcat server.xml file to make sure the JAAS realm
 * debug level is not set above 2.
 */
public class RealmDebugEnabledAuditRule extends XMLFileAuditRule
{
  protected static final String ENABLED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.realmDebugEnabled.found";
  /**
   * Three alternative chains, each naming Realm and one possible enclosing element.
   */
  private static final String[][] NODE_PARENTS = 
  {
    { "Realm", "Engine" },
    { "Realm", "Host" },
    { "Realm", "Context" },
  };

  public Analyzer createAnalyzer(AnalysisContext context)
  {
    return new RealmDebugEnabledAuditor(this, context, this);
  }

  public static class RealmDebugEnabledAuditor extends XMLConfigurationAuditor
  {
    public RealmDebugEnabledAuditor(RealmDebugEnabledAuditRule r,
                                   AnalysisContext context,
                                   AnalysisItem snippet)
    {
      super(context, snippet, null, NODE_PARENTS);
    }
    
    protected void visitConfigurationElement(XMLElement node)
    {
      String type = node.getValue("className");
      
      // Exact match on the full class name. Other realm classes and a missing className are
      // ignored, since equals is called on the constant.
      if (JAASREALM.equals(type))
      {
        XMLAttribute[] atts = node.getAttributes();
        for (int i = 0; i < atts.length; i++)
        {
          XMLAttribute att = atts[i];
          if (DEBUG.equals(att.getKey()))
          {
            String debugStr = att.getValue();
            if (debugStr != null)
            {
              try
              {
                // parseInt does not trim, so a value such as " 3" or "high" throws and is silently
                // ignored by the catch below.
                int debugLevel = Integer.parseInt(debugStr);
                // Example: debug="3" is reported with 3 as the message parameter, while debug="2"
                // is not.
                if (debugLevel > 2)
                {
                  createViolation(att, 
                        ENABLED_VIOLATION_ID, new String[] { String.valueOf(debugLevel)});
                 }
              }
              catch(NumberFormatException nfe)
              {
              }
            }
          }
        }
      }
    }
  }
  
  private static final String JAASREALM = "org.apache.catalina.realm.JAASRealm";
  private static final String DEBUG = "debug";
}
