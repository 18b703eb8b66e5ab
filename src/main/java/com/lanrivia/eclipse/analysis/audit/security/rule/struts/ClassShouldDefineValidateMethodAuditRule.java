/*
 * Reports each type declaration for which extendActionForm() holds but which declares no validate
 * method with either of the two listed parameter lists. createAnalyzer hands the rule to a nested
 * auditor, which the engine drives as an AST visitor. On each type, the superclass visit runs
 * first, and then the signatures are looked up on the declaration's own binding through
 * ASTNodeUtilities.findLocalMethod.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;

import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ClassShouldDefineValidateMethodAuditRule extends CompilationUnitAuditRule {

	public Analyzer createAnalyzer(AnalysisContext context) {
		// The rule is passed twice: once as the owning rule and once as the AnalysisItem the
		// auditor reports against.
		return new ClassShouldDefineValidateMethodCodeAuditor(this, context, this);
	}

	public static class ClassShouldDefineValidateMethodCodeAuditor extends ClassExtendActionFormCodeAuditor {
		private final String CLASS_SHOULD_DEFINE_VALIDATE_METHOD_VOILATION_ID;

		// validate(ActionMapping mapping, ServletRequest request)	
		private static final String VALIDATE_METHOD_SIGNATURE_ONE = "validate(Qorg.apache.struts.action.ActionMapping;,Qjavax.servlet.ServletRequest;)";
		
		// validate(ActionMapping mapping, HttpServletRequest request)
		private static final String VALIDATE_METHOD_SIGNATURE_TWO = "validate(Qorg.apache.struts.action.ActionMapping;,Qjavax.servlet.http.HttpServletRequest;)";

		final ClassShouldDefineValidateMethodAuditRule rule;

		public ClassShouldDefineValidateMethodCodeAuditor(ClassShouldDefineValidateMethodAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			CLASS_SHOULD_DEFINE_VALIDATE_METHOD_VOILATION_ID = "com.lanrivia.assist.eclipse.audit.classShouldDefineValidateMethod.define";
		}

		/**
		 * TypeDeclaration
		 * 
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.TypeDeclaration)
		 */
		public boolean visit (TypeDeclaration node) {
			super.visit (node);		 
			ITypeBinding binding = node.resolveBinding();
			
			// Both lookups must fail to raise a violation, so declaring either overload alone, for
			// example validate(ActionMapping, HttpServletRequest), satisfies the rule.
			if(extendActionForm() && 
				 ASTNodeUtilities.findLocalMethod(binding, VALIDATE_METHOD_SIGNATURE_ONE) == null
				 && ASTNodeUtilities.findLocalMethod(binding, VALIDATE_METHOD_SIGNATURE_TWO) == null ) {
				
				// The violation is placed on the whole type declaration node, with no message
				// parameters.
				createViolation ( node, CLASS_SHOULD_DEFINE_VALIDATE_METHOD_VOILATION_ID, AbstractAuditRule.EMPTY_PARAMETERS );
			}
			// Returning true keeps the traversal going into the body, so member types get their
			// own visit and check.
			return true;
		}

	}
}
