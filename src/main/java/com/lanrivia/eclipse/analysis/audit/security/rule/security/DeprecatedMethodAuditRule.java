package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.core.util.BooleanStack;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Finds invocations of methods that are indicated as deprecated.
 * Invocations from within deprecated members can optionally be allowed.
 */
public class DeprecatedMethodAuditRule extends CompilationUnitAuditRule {
	
	/**
	 * The ID of our preference.
	 */
	private static final String ALLOW_IN_DEPRECATED_MEMBER = ".allowInDeprecatedMember";
		
	/**
	 * Set the violation ID for this audit
	 */
	private static final String DEPRECATED_METHOD_VIOLATION_ID 						// $codepro.audit.disable constantName
		= "com.lanrivia.assist.eclipse.audit.deprecatedMethod.found";
	
	/**
	 * Get the current preference for whether or not to flag methods in deprecated members.
	 * @return true, if you want to allow calling deprecated methods from within 
	 * deprecated members; otherwise false.
	 */
	public boolean getAllowInDeprecatedMember() {
		// The default is set on every read, so an unset preference reads as false. With that
		// default, calls from deprecated members are flagged.
		String preferenceName = getPreferenceIdentifier() + ALLOW_IN_DEPRECATED_MEMBER;
		getPreferenceStore().setDefault(preferenceName, false);
		return getPreferenceStore().getBoolean(preferenceName);
	}
	
	/**
	 * Set the current preference indicating whether or not to flag methods in deprecated members.
	 * @param allowed true, if you want to allow calling deprecated methods from within 
	 * deprecated members; otherwise false.
	 */
	public void setAllowInDeprecatedMember(boolean allowed) {
		String preferenceName = getPreferenceIdentifier() + ALLOW_IN_DEPRECATED_MEMBER;
		getPreferenceStore().setValue(preferenceName,allowed);
	}
		
	/**
	 * @see com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule#createAnalyzer(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new DeprecatedMethodCodeAuditor(this, context, this);
	}

	/**
	 * This Audit Rule object looks for invocations of deprecated methods.
	 */
	public static class DeprecatedMethodCodeAuditor 
	extends SimpleViolationCodeAuditor {

		/**
		 * The rule that created this auditor.
		 */
		final DeprecatedMethodAuditRule rule;

		/**
		 * Whether or not we allow instances of deprecated method invocations from within
		 * deprecated member declarations.
		 */
		private boolean 				allowInDeprecatedMember;
		
		/**
		 * A stack of boolean values. True on the stack indicates that the 
		 * code has entered a deprecated code member declaration.
		 */
		private BooleanStack			inDeprecatedMember;
		
		/**
		 * @param rule the rule that created this auditor
		 * @param context this analyzers context
		 */
		public DeprecatedMethodCodeAuditor(
			DeprecatedMethodAuditRule	rule,
			AnalysisContext 			context, 
			AnalysisItem 				item) {
				
			super(context, item);
			this.rule = rule;
			inDeprecatedMember = new BooleanStack();
			// The preference is read once, when the auditor is built. A later change takes effect
			// only for auditors created after it.
			allowInDeprecatedMember = rule.getAllowInDeprecatedMember();
			// This base entry keeps peek and pop working for code outside any method or variable
			// declaration.
			inDeprecatedMember.push(false);
		}
		
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(MethodDeclaration)
		 */
		public boolean visit(MethodDeclaration node) {
			IMethodBinding bind = node.resolveBinding();
			// An unresolved binding counts as not deprecated. Each push here is paired with the
			// pop in endVisit, so the stack top always describes the innermost enclosing member.
			inDeprecatedMember.push(bind == null ? false : bind.isDeprecated());
			return true;
		}
		
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#endVisit(MethodDeclaration)
		 */
		public void endVisit(MethodDeclaration node) {
			inDeprecatedMember.pop();
		}
		
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(VariableDeclarationFragment)
		 */
		public boolean visit(VariableDeclarationFragment node) {
			IVariableBinding varBind = node.resolveBinding();
			// Fields and local variables both push an entry. Inside a variable initializer the
			// stack top is true when the variable or the member enclosing it is deprecated.
			inDeprecatedMember.push(inDeprecatedMember.peek() || varBind != null && varBind.isDeprecated());
			return true;
		}
		
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#endVisit(VariableDeclarationFragment)
		 */
		public void endVisit(VariableDeclarationFragment node) {
			inDeprecatedMember.pop();
		}

		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodInvocation)
		 */
		public boolean visit(MethodInvocation node) {

			// Only the stack top is consulted. A call within an undeprecated variable declared
			// inside a deprecated method is allowed as well, since the variable's entry carries
			// the method's.
			if (allowInDeprecatedMember && inDeprecatedMember.peek())
				return true;
				
			// get the MethodInvocation binding
			IMethodBinding mb = node.resolveMethodBinding();
			
			// if we can't find the binding just move on
			if (mb == null) 
				return true;
			
			// if the binding indicates that the method declaration is deprecated
			if(mb.isDeprecated()) 
				createViolation(node, DEPRECATED_METHOD_VIOLATION_ID, new Object[] { node.getName().getIdentifier() });
				
		    return true;
		}
		
	}
	
}
