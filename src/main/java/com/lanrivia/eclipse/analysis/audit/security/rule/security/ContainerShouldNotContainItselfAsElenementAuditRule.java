/*
 * Flags calls such as list.addAll(list), where a receiver typed as java.util.List or a subtype is
 * passed to one of its own bulk methods. The rule keeps the method names and violation ID, and the
 * nested auditor reads them through its rule reference as it visits each method invocation. A call
 * is reported when the argument has the same resolved type and the same source text as the
 * receiver.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class ContainerShouldNotContainItselfAsElenementAuditRule extends CompilationUnitAuditRule {
	/**
	 * Only the identifier is compared, so every overload with one of these names qualifies.
	 */
	private final String[] METHODS_SIGNATURE = {  "addAll", "removeAll", "containsAll", "retainAll" };
	private final String VIOLATION_ID = "com.lanrivia.eclipse.analysis.audit.security.containerShouldNotContainItselfAsElement.contain";
	private final String LIST_FULL_NAME = "java.util.List";
    
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ContainerShouldNotContainItselfAsElenementCodeAuditor(this, context, this);
	}
	
	public static class ContainerShouldNotContainItselfAsElenementCodeAuditor extends SimpleViolationCodeAuditor {

		final ContainerShouldNotContainItselfAsElenementAuditRule rule;

		public ContainerShouldNotContainItselfAsElenementCodeAuditor(ContainerShouldNotContainItselfAsElenementAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}
		
		public boolean visit(MethodInvocation node) {
			
			Expression expr = node.getExpression();
			
			// Unqualified calls have no receiver expression, so they cannot target a container and
			// are skipped.
			if (expr == null)
				return true;
				
			ITypeBinding type = expr.resolveTypeBinding();
			
			if (ITypeBindingUtilities.isTypeOrSubtype(type, rule.LIST_FULL_NAME))
			{
				// check method signature
				String name = node.getName().getIdentifier();
				boolean isViolated = false;
				
				for (int i = 0; i < rule.METHODS_SIGNATURE.length; i++) {
					if (rule.METHODS_SIGNATURE[i].equals(name)) {
						isViolated = true;
						break;
					}
				}
				
				if (isViolated) {
					List args = node.arguments();
					Expression e;
					// With two arguments, as in addAll(int, Collection), the collection is the
					// second one.
					if (args.size() == 1)
						e = (Expression) args.get(0);
					else
						e = (Expression) args.get(1);

					// For items.addAll(items) both texts are "items" and it is flagged;
					// this.items.addAll(items) differs in text and is not.
					if (expr.resolveTypeBinding().equals(e.resolveTypeBinding()) && e.toString().equals(expr.toString()))
						createViolation(node, rule.VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
				}
			}
			
			
			// Returning true still visits invocations nested in the arguments.
			return true;
		}
	}
}
