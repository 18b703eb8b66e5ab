/*
 * Flags each class or interface declaration that has at least two fields whose type
 * LoggingUtilities recognises as a logger. The analyzer visits every TypeDeclaration, nested ones
 * included because visit returns true. It checks the fields of each type's resolved binding and,
 * on a hit, records a violation spanning the type's name.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractCodeAuditor;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.LoggingUtilities;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Audit rule that flags types declaring more than one logger field.
 */
public class MoreThanOneLoggerAuditRule extends CompilationUnitAuditRule
{
	protected static final String FOUND_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.moreThanOneLogger.found";

	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new MoreThanOneLoggerCodeAuditor(this, context, this);
	}

	public static class MoreThanOneLoggerCodeAuditor extends AbstractCodeAuditor
	{
		final MoreThanOneLoggerAuditRule rule;

		public MoreThanOneLoggerCodeAuditor(MoreThanOneLoggerAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
		}
		
		public boolean visit(TypeDeclaration node)
		{
			if(checkTypeDeclaration(node))
			{				
				createFoundViolation(node);
			}
			return true;
		}
		
		public boolean checkTypeDeclaration(TypeDeclaration node)
		{
			ITypeBinding binding = node.resolveBinding();
			
			// Without a resolved binding the fields can't be typed, so the type is passed over
			// rather than reported.
			if(binding == null)
				return false;
							
			// Only fields declared by this type are counted; loggers inherited from a superclass
			// add nothing to the total.
			IVariableBinding[] fields = binding.getDeclaredFields();
			boolean flag = false;
			for(int i = 0; i < fields.length; i++)
			{
				if(LoggingUtilities.isLoggerType(fields[i].getType()))
				{
					// flag records that one logger was already seen, so the second logger returns
					// true at once; with fields Logger a, int n, Logger b, the loop stops at b.
					if(flag)
						return true;
					else
						flag = true;
				}
			}
			
			return false;
		}
		
		public void createFoundViolation(TypeDeclaration node)
		{
			int startIndex = node.getName().getStartPosition();
			// The range runs from the name's start to start plus length, so a name starting at 100
			// with length 5 gives 100 to 105.
			int endIndex = startIndex + node.getName().getLength();
			AuditViolationImpl violation = new AuditViolationImpl(FOUND_VIOLATION_ID, getContext(), startIndex, endIndex, AbstractAuditRule.EMPTY_PARAMETERS);
			addViolation(violation);
		}
	}
}
