/*
 * Reports x.equals(y) calls where the static type of x is an array and the type of y is not.
 * createAnalyzer builds an auditor that visits each MethodInvocation. The auditor resolves the
 * type bindings of the receiver and of the single argument. When either binding is missing, it
 * reports incomplete bindings instead of judging the call. A reported violation covers the whole
 * invocation.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Detects calls to <code>equals</code> that compare an array with a non-array.
 */
public class ArrayAndNonArrayComparisonAuditRule extends CompilationUnitAuditRule {
	
	/**
	 * @see Analyzer#createAnalyzer(AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		// The rule is passed both as the owning rule and as the analysis item.
		return new ArrayAndNonArrayComparisonCodeAuditor(this, context, this);
	}
	
	/**
	 * inner class ArrayAndNonArrayComparisonCodeAuditor
	 */
	public static class ArrayAndNonArrayComparisonCodeAuditor extends SimpleViolationCodeAuditor {
		final ArrayAndNonArrayComparisonAuditRule rule;
		private final String METHOD_SIGNATURE;
        private final String COMPARE_ARRAY_AND_NONARRAY_VIOLATION_ID;

		public ArrayAndNonArrayComparisonCodeAuditor(ArrayAndNonArrayComparisonAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			METHOD_SIGNATURE = "equals";
			COMPARE_ARRAY_AND_NONARRAY_VIOLATION_ID = "com.lanrivia.assist.eclipse.arrayAndNonArrayComparison.compare";
		}
		
		/**
		 * Visit the MethodInvocation to find any method calls that compare arrays 
		 * and nonarrays.
		 */
		public boolean visit(MethodInvocation node) {
			String name = node.getName().getIdentifier();
			if (METHOD_SIGNATURE.equals(name)) {
				Expression ex1 = node.getExpression();
				// An unqualified equals(...) call has no receiver expression, since it is an
				// implicit call on this, so it is skipped.
				if (ex1 == null) {
					return true;
				}
				ITypeBinding expressionType = ex1.resolveTypeBinding();

				if (expressionType == null) {
					// The auditor cannot judge the call without the receiver type, so it only
					// records that bindings were incomplete; returning true still visits the
					// nested nodes.
					addIncompleteBindingsViolation();
					return true;
				}

				boolean isObjArray = expressionType.isArray();

				List params = node.arguments();
				boolean isParamArray = false;
				// Only one-argument calls are checked, so a two-argument call such as
				// Arrays.equals(a, b) is ignored.
				if (params.size() == 1) {
					ITypeBinding typeBinding = ((Expression) params.get(0)).resolveTypeBinding();

					if (typeBinding == null) {
						addIncompleteBindingsViolation();
						return true;
					}

					isParamArray = typeBinding.isArray();
				
					// Only an array receiver with a non-array argument is reported: for int[] a,
					// a.equals("x") is flagged, but a.equals(otherArray) and "x".equals(a) are
					// not.
					if (isObjArray && !isParamArray)
						createViolation(node, COMPARE_ARRAY_AND_NONARRAY_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
				}
			}
			// Returning true lets the visitor continue into the receiver and the arguments, so
			// equals calls nested inside them are checked too.
			return true;
		}
	}
}
