/*
 * Flags field declarations that lack the private modifier while extendActionForm() holds, with one
 * violation per declaration node. The JDT node's modifier flags are tested with
 * java.lang.reflect.Modifier, and the empty endVisit does nothing after each field.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

import java.lang.reflect.Modifier;

import org.eclipse.jdt.core.dom.FieldDeclaration;

public class ClassShouldHavePrivateFieldAuditRule extends CompilationUnitAuditRule {

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ClassShouldHavePrivateFieldCodeAuditor(this, context, this);
	}

	public static class ClassShouldHavePrivateFieldCodeAuditor extends ClassExtendActionFormCodeAuditor {

		public final String CLASS_SHOULD_HAVE_PRIVATE_FIELDS_VIOLATION_ID;
		final ClassShouldHavePrivateFieldAuditRule rule;

		public ClassShouldHavePrivateFieldCodeAuditor(ClassShouldHavePrivateFieldAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			CLASS_SHOULD_HAVE_PRIVATE_FIELDS_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.classShouldHavePrivateFields.notPrivate";
		}

		
		/**
		 * FieldDeclaration
		 * 
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.FieldDeclaration)
		 */		
		public boolean visit (FieldDeclaration node) {
			
			// One declaration may introduce several variables, as in int a, b; they share these
			// flags, so such a line gives one violation, not two.
			int modifiers = node.getModifiers();
			boolean isPrivate = Modifier.isPrivate(modifiers);

			// Public, protected and package-private fields with no modifier all count as not
			// private.
			if(extendActionForm() && !isPrivate) {
				createViolation ( node, CLASS_SHOULD_HAVE_PRIVATE_FIELDS_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS );
			}
			
			// Returning true lets the visitor descend into initializers, where an anonymous class
			// may declare fields of its own.
			return true;
		}
		
		public void endVisit (FieldDeclaration node) {
		}
		

	}
}
