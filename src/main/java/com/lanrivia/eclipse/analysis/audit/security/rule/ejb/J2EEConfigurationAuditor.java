/*
 * Base class for EJB deployment descriptor auditors. It supplies a fixed ejb-jar DTD location to
 * XMLConfigurationAuditor, so subclasses pass only their element chain and implement the element
 * check.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.XMLConfigurationAuditor;

public abstract class J2EEConfigurationAuditor extends XMLConfigurationAuditor 
{

  private static final String DTD_URL = 
    "http://java.sun.com/dtd/ejb-jar_2_0.dtd"; 
  
  public J2EEConfigurationAuditor(AnalysisContext ctx, 
                                  AnalysisItem snippet,
                                  String[] parentNodes) 
  {
    super(ctx, snippet, DTD_URL, parentNodes); 

  }
  
}
