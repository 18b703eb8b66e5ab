/*
 * Flags logger fields that lack either the static or the final modifier. Each FieldDeclaration is
 * checked in turn: its declared type is resolved, the modifiers are tested, and then the type is
 * checked with LoggingUtilities. A field that fails the modifier test and has a logger type gets
 * one violation per declared variable name.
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

import java.util.List;

import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Audit rule that flags logger fields which are not both static and final.
 */
public class NonStaticLoggerAuditRule extends CompilationUnitAuditRule
{
	protected static final String FOUND_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.nonStaticLogger.found";

	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new NonStaticLoggerCodeAuditor(this, context, this);
	}

	public static class NonStaticLoggerCodeAuditor extends AbstractCodeAuditor
	{
		final NonStaticLoggerAuditRule rule;

		public NonStaticLoggerCodeAuditor(NonStaticLoggerAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
		}
		
		public boolean visit(FieldDeclaration node)
		{
			if(checkFieldDeclaration(node))
			{
				createFoundViolation(node);	
			}
			return true;
		}
		
		private boolean checkFieldDeclaration(FieldDeclaration node)
		{
			Type type = node.getType();
			if(type == null) return false;
			ITypeBinding binding = type.resolveBinding();
			// An unresolvable type yields no violation, so fields with missing bindings are never
			// reported.
			if(binding == null) return false;
			
			int modifiers = node.getModifiers();
			// Both modifiers are needed to pass; a field that is only static, or only final, goes
			// on to the logger check.
			if(Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))
				return false;
			
			if(!LoggingUtilities.isLoggerType(binding))
				return false;
			
			return true;
		}
		
		private void createFoundViolation(FieldDeclaration node)
		{
			// One declaration can name several variables, so private Logger a, b; produces two
			// violations, each covering one name.
			List fragments = node.fragments();
			for(int i = 0; i < fragments.size(); i++)
			{
				SimpleName name = ((VariableDeclarationFragment)fragments.get(i)).getName();
				int startIndex = name.getStartPosition();
				// The range covers just the identifier, from its start offset to start plus
				// length, not the type or the initializer.
				int endIndex = startIndex + name.getLength();
				AuditViolationImpl violation = new AuditViolationImpl(FOUND_VIOLATION_ID, getContext(), startIndex, endIndex, AbstractAuditRule.EMPTY_PARAMETERS);
				addViolation(violation);	
			}
		}
	}
}
