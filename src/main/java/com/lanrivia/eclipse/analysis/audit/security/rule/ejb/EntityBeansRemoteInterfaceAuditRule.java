/*
 * Reports each remote interface declared for the entity beans in an EJB deployment descriptor. The
 * auditor gives J2EEConfigurationAuditor a chain of element names. For each element the base class
 * selects, it calls visitConfigurationElement, which flags that element's text.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.jlib.xml.XMLCharData;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

/**
 * Checks the J2EE deployment descriptor to make sure remote interfaces are
 * not used in deployed entity beans.
 */
public class EntityBeansRemoteInterfaceAuditRule extends XMLFileAuditRule
{
  protected static final String REMOTE_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.entityBeansRemoteInterface.found";
  /**
   * The names remote, entity, enterprise-beans and ejb-jar, followed by null, are given to the
   * base auditor to choose which elements are visited.
   */
  private static final String[] NODE_PARENTS = { "remote", "entity", "enterprise-beans", "ejb-jar", null };

  public Analyzer createAnalyzer(AnalysisContext context)
  {
    return new EntityBeansRemoteInterfaceAuditor(this, context, this);
  }

  public static class EntityBeansRemoteInterfaceAuditor extends J2EEConfigurationAuditor
  {
    public EntityBeansRemoteInterfaceAuditor(EntityBeansRemoteInterfaceAuditRule r,
                                             AnalysisContext context,
                                             AnalysisItem snippet)
    {
      super(context, snippet, NODE_PARENTS);
    }
    
    protected void visitConfigurationElement(XMLElement node)
    {
      XMLNode[] children = node.getChildren();
      for(int i = 0; i < children.length; i++)
      {
        if (children[i] instanceof XMLCharData)
        {      
          createViolation((XMLCharData)children[i],
            REMOTE_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
          // Stops after the first text child, so an element yields at most one violation; an
          // element with no text child yields none.
          break;
        } 
      }
    }
  }

  
}
