package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.assist.eclipse.analysis.util.TypeHierarchyCache;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * This audit checks if there is a cloneable class without a local clone method.
 */
public class CloneableWithoutCloneAuditRule extends CompilationUnitAuditRule {

	/**
	 * @see com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule#createAnalyzer(AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ClonebleWithoutCloneCodeAuditor(this, context, this);
	}
	/**
	 * 
	 * This class is responsible of checking if there a clone method implemented if the clonable is implemented.
	 */
	public static class ClonebleWithoutCloneCodeAuditor extends SimpleViolationCodeAuditor {

		private final String CLONABLE_WITHOUT_CLONE_VOILATION_ID;
		private final static String CLONE_METHOD_SIGNATURE = "clone()";
		final CloneableWithoutCloneAuditRule rule;

		/**
		 * create a new instance.
		 * @param rule the rule instance.
		 * @param context the analysis context.
		 * @param item the audit rule.
		 */
		public ClonebleWithoutCloneCodeAuditor(
			CloneableWithoutCloneAuditRule rule,
			AnalysisContext context,
			AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			CLONABLE_WITHOUT_CLONE_VOILATION_ID = "com.lanrivia.assist.eclipse.audit.cloneableWithoutClone.found";
			new TypeHierarchyCache();

		}
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(TypeDeclaration)
		 */
		public boolean visit(TypeDeclaration node) {
			ITypeBinding type = node.resolveBinding();
			// A type whose binding cannot be resolved is skipped rather than reported. Both direct
			// and inherited Cloneable types are checked, through isSubtype.
			if (type != null && ITypeBindingUtilities.isSubtype(type, "java.lang.Cloneable")) {
				// The lookup is by the no-argument signature "clone()", so only that form counts
				// as the type's clone method.
				IMethodBinding method = ASTNodeUtilities.findLocalMethod(type, CLONE_METHOD_SIGNATURE);
				if (method == null)
					createViolation(
						node,
						CLONABLE_WITHOUT_CLONE_VOILATION_ID, null);
			};
			// Returning true keeps walking into member and nested types, so each Cloneable type is
			// judged on its own declarations.
			return true;
		}
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#endVisit(TypeDeclaration)
		 */
		public void endVisit(TypeDeclaration node) {
		}
	}

}
