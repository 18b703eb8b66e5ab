/*
 * Reports calls of the form x.next() that sit two levels below a chosen AST node and whose
 * receiver text is missing from a list of iterators already accepted as checked. The caller sets
 * violationId, params, validatedIters and parent through the setters, then passes the analyser to
 * a node's accept. The stored parent and validatedIters must be set before visiting, since visit
 * compares the call's grandparent with parent and then looks up validatedIters.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class LoopBodyAnalyser extends SimpleViolationCodeAuditor
{
	private final String NEXT_SIGNATURE = "next";
	private String violationId = "";
	private String[] params;
	private List validatedIters;
	private ASTNode parent;
	
	public LoopBodyAnalyser(AnalysisContext context, AnalysisItem item) 
	{
		super(context, item);
	}


	public boolean visit(MethodInvocation node)
	{
		String method = node.getName().getIdentifier();
		
		if(NEXT_SIGNATURE.equals(method) && node.getExpression() != null)
		{
			// For the statement it.next(); inside a block, the grandparent is that block, so only
			// calls sitting directly under the stored node are judged.
			if(!node.getParent().getParent().equals(parent))
				return true;
			
			// Receivers are matched by their source text, so it and this.it count as different
			// iterators.
			String iter = node.getExpression().toString();
			if(!validatedIters.contains(iter))
			{
				createViolation(node, violationId, params);				
			}
		}
		
		return true;
	}


	public String getViolationId()
	{
		return violationId;
	}


	public void setViolationId(String violationId)
	{
		this.violationId = violationId;
	}


	public String[] getParams()
	{
		return params;
	}


	public void setParams(String[] params)
	{
		this.params = params.clone();
	}


	public List getValidatedIters()
	{
		return validatedIters;
	}


	public void setValidatedIters(List validatedIters)
	{
		// The argument must be a LinkedList, or the cast throws ClassCastException.
		this.validatedIters = (LinkedList) ((LinkedList) validatedIters).clone();
	}


	public void setParent(ASTNode parent)
	{
		this.parent = parent;
	}
}
