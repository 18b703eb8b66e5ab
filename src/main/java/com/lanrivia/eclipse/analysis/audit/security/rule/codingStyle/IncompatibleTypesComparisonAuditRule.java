package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.TypeHierarchyCache;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import java.util.List;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * 
 * Detects cases where calls to equals method return <code>false</code> as a result 
 * of comparison performed between two incompatible types (ie. types that do not 
 * share a common parent other than <code>Object</code>).
 * 
 */
public class IncompatibleTypesComparisonAuditRule extends CompilationUnitAuditRule {
	
	/**
	 * @see Analyzer#createAnalyzer(AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new IncompatibleTypesComparisonCodeAuditor(this, context, this);
	}
	
	/**
	 * inner class IncompatibleTypesComparisonCodeAuditor
	 */
	public static class IncompatibleTypesComparisonCodeAuditor extends SimpleViolationCodeAuditor {
		final IncompatibleTypesComparisonAuditRule rule;
		private final String METHOD_SIGNATURE;
        private final String INCOPATIBLE_TYPES_COMPARISON_VIOLATION_ID;
        private final String CLASS_OBJECT_SIGNATURE;

		public IncompatibleTypesComparisonCodeAuditor(IncompatibleTypesComparisonAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			METHOD_SIGNATURE = "equals";
            INCOPATIBLE_TYPES_COMPARISON_VIOLATION_ID = "com.lanrivia.assist.eclipse.incompatibleComparisonOfTypes.compare";
            CLASS_OBJECT_SIGNATURE = "java.lang.Object";
		}
		
		/**
		 * Visit the MethodInvocation to find any method calls that compare incompatible types.
		 */
		public boolean visit(MethodInvocation node) {
			String name = node.getName().getIdentifier();
			// Matches by simple name only, so every one-argument equals call is considered.
			if (METHOD_SIGNATURE.equals(name)) {
				Expression ex1 = node.getExpression();
				Expression ex2 = null;
				List params = node.arguments();
				if (params.size() == 1) {
					ex2 = (Expression)params.get(0);
					// Unqualified calls have no receiver and are skipped.
					if (ex1 == null || ex2 == null)
						return true;
					
					ITypeBinding exOneBinding = ex1.resolveTypeBinding();
					ITypeBinding exTwoBinding = ex2.resolveTypeBinding();

					if (exOneBinding == null || exTwoBinding == null) {
						addIncompleteBindingsViolation();
						return true;
					}
					
					// A primitive argument is boxed, so i.equals(5) compares Integer with Integer. A
					// primitive whose box is not related to the receiver, as in l.equals(5) on a Long,
					// has no type below and is reported.
					ITypeBinding argBinding = exTwoBinding;
					if (exTwoBinding.isPrimitive()) {
						String box = exTwoBinding.getName();
						box = box.equals("int") ? "Integer" : box.equals("char") ? "Character" : Character.toUpperCase(box.charAt(0)) + box.substring(1);
						argBinding = ex2.getAST().resolveWellKnownType("java.lang." + box);
					}
					
					// If either one is a supertype or subtype of the other, compiler wouldn't be complaining.
					if (ITypeBindingUtilities.isTypeOrSubtype(exOneBinding, argBinding) || ITypeBindingUtilities.isTypeOrSubtype(argBinding, exOneBinding))
						return true;
					
					IType firstType = ASTUtils.computeITypeFromITypeBinding(getCompilationUnit(), exOneBinding);
					IType secondType = ASTUtils.computeITypeFromITypeBinding(getCompilationUnit(), exTwoBinding);
					
					// If either type cannot be resolved to a model type, the comparison is
					// reported as incompatible.
					if (firstType == null || secondType == null) {
						createViolation(node, INCOPATIBLE_TYPES_COMPARISON_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
						return true;
					}
					
					// A new cache per invocation, so hierarchies are not shared between calls.
					TypeHierarchyCache typeHierarchyCache = new TypeHierarchyCache();
					
					IJavaProject javaProject = getCompilationUnit().getJavaProject();
					ITypeHierarchy firstHierarchy = typeHierarchyCache.getTypeHierarchy(firstType, javaProject);
					ITypeHierarchy secondHierarchy = typeHierarchyCache.getTypeHierarchy(secondType, javaProject);
					
					IType[] superTypesOfFirst = firstHierarchy.getAllSupertypes(firstType);
					IType[] superTypesOfSecond = secondHierarchy.getAllSupertypes(secondType);
                    
                    IType ancestor = findCommonAncestor(superTypesOfFirst, superTypesOfSecond);
                    
					// Sharing only Object counts as no common ancestor; for example String against
					// Integer shares Object and others such as Serializable, and the result
					// depends on which shared type is found first.
					if (ancestor == null || ancestor.getFullyQualifiedName().equals(CLASS_OBJECT_SIGNATURE))
						createViolation(node, INCOPATIBLE_TYPES_COMPARISON_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
				}
			}
			return true;
		}
        
        /**
         * Compare array one to two. Returns first result of comparison, ie the common 
         * ancestor of the two types. Will return null if no ancestor is shared.
         * @param one array one
         * @param two array two
         * @return first common ancestor of the two types
         */
        private IType findCommonAncestor(IType[] one, IType[] two) {
            // Returns the first match in the order of the first array, not necessarily the nearest
            // ancestor.
            for (int i = 0; i < one.length; i++) {
                IType tmp = one[i];
                for (int j = 0; j < two.length; j++) {
                    if (tmp.equals(two[j])) 
                        return tmp;
                }
            }
            return null;
        }
	}
}
