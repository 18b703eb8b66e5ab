/*
 * Flags field declarations that are static but not final while extendActionForm() holds. It tests
 * the JDT node's modifier flags through java.lang.reflect.Modifier, and its endVisit does nothing.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;

import java.lang.reflect.Modifier;

import org.eclipse.jdt.core.dom.FieldDeclaration;

public class ClassShouldHaveStaticFinalFieldsAuditRule extends CompilationUnitAuditRule {

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ClassShoudHaveStaticFinalFieldsNameAuditor(this, context, this);
	}

	public static class ClassShoudHaveStaticFinalFieldsNameAuditor extends ClassExtendActionFormCodeAuditor {

		public final String CLASS_SHOULD_HAVE_STATIC_FINAL_FIELDS_VIOLATION_ID;
		final ClassShouldHaveStaticFinalFieldsAuditRule rule;

		public ClassShoudHaveStaticFinalFieldsNameAuditor(ClassShouldHaveStaticFinalFieldsAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			CLASS_SHOULD_HAVE_STATIC_FINAL_FIELDS_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.classShouldHaveFinalStaticFields.notHave";
		}

		
		/**
		 * FieldDeclaration
		 * 
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.FieldDeclaration)
		 */		
		public boolean visit (FieldDeclaration node) {
			
			int modifiers = node.getModifiers();
			boolean isStatic = Modifier.isStatic(modifiers);
			boolean isFinal = Modifier.isFinal(modifiers);

			// For example, static int count; is reported, while static final int MAX = 1; passes.
			// An instance field such as int count; also passes, since instance fields are never
			// checked here.
			if(extendActionForm() && isStatic && !isFinal) {
				// The whole declaration node carries the violation, so static int a, b; gives a
				// single report.
				createViolation ( node, CLASS_SHOULD_HAVE_STATIC_FINAL_FIELDS_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS );
			}
			
			// Returning true continues into the field's initializers and any anonymous class
			// bodies they hold.
			return true;
		}
		
		public void endVisit (FieldDeclaration node) {
		}
		

	}
}
