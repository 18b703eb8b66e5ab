package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;

/**
 * Audit rule that flags javax.crypto.Cipher lookups or constructions whose algorithm argument is a
 * compile-time constant equal to one of the names listed in algorythms.
 */
public class UsageOfBrokenOrRiskyCryptographicAlgorithmAuditRule extends CompilationUnitAuditRule { 
    /**
     * These three lists are filled once in the static initializer and only read afterwards, so
     * every auditor instance shares them.
     */
    private static List methodsSignature = new LinkedList();
    static private List constructorSignature = new LinkedList();
    static private List algorythms = new LinkedList();
    
    static {
        constructorSignature.add("Cipher"); //$NON-NLS-1$
        methodsSignature.add("getInstance"); //$NON-NLS-1$
        // Matching uses List.contains, so it is exact and case-sensitive: "MD5" matches but "md5"
        // and "DES/CBC/PKCS5Padding" do not.
        algorythms.add("MD4");  //$NON-NLS-1$
        algorythms.add("MD5");  //$NON-NLS-1$
        algorythms.add("SHA1"); //$NON-NLS-1$
        algorythms.add("DES"); //$NON-NLS-1$
    }

	/**
	 * @see com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem#createAnalyzer(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new UsageOfBrokenOrRiskyCryptographicAlgorithmCodeAuditor(this, context, this);
	}
	
	/**
	 * Auditor that flags the use of a broken or risky cryptographic algorithm
	 */
	private static class UsageOfBrokenOrRiskyCryptographicAlgorithmCodeAuditor extends SimpleViolationCodeAuditor {
		
		/**
		 * Violation id used to create the violation
		 */
		private final String VIOLATION_ID;
        private final String CLASS_NAME;
    
		/**
		 * Constructor for UsageOfBrokenOrRiskyCryptographicAlgorithmCodeAuditor.
		 * 
		 */
		public UsageOfBrokenOrRiskyCryptographicAlgorithmCodeAuditor(UsageOfBrokenOrRiskyCryptographicAlgorithmAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
            CLASS_NAME = "javax.crypto.Cipher";
			VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.useOfBrokenOrRiskyCryptographicAlgorithm.usage";
		}
		
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodInvocation)
		 */
		public boolean visit(MethodInvocation node) {
            // The method name is checked first because it is a cheap string compare, so type
            // bindings are resolved only for calls named getInstance.
            String name = node.getName().getIdentifier();
            if(methodsSignature.contains(name)){
                Expression exp = node.getExpression();
                // A getInstance call with no qualifying expression (an unqualified call) is
                // skipped, since there is no receiver type to compare against Cipher.
                if(exp != null){
                    ITypeBinding binding = exp.resolveTypeBinding();
                    if (ITypeBindingUtilities.isType(binding, CLASS_NAME)) {
                        // This takes the first argument without checking the count, so a
                        // getInstance on Cipher with no arguments would throw here.
                        Expression argument = (Expression) node.arguments().get(0);
                        // The shared utility is tried first and the local resolver is used only
                        // when it yields null; either may still give null, which contains then
                        // rejects.
                        Object algorythm = ExpressionUtilities.resolveConstantExpressionValue(argument);
                        if(algorythm == null){
                            algorythm = oldResolveConstantExpressionValue(argument);
                        }
                        // The cast assumes the resolved constant is a String or null; a constant
                        // of another type would raise ClassCastException.
                        if(algorythms.contains(((String)algorythm))){
                            createViolation(node, VIOLATION_ID, new String[] { (String) algorythm});
                        }
                    }
                }
            }
			// Returning true lets the visitor go on into the children, so nested calls inside the
			// arguments are checked as well.
			return true;
		}

		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SuperConstructorInvocation)
		 */
		public boolean visit(SuperConstructorInvocation node) {
            // A Cipher subclass calls super(spi, provider, transformation); the constructor is
            // protected, so new Cipher(...) expressions are not looked at.
            IMethodBinding methodBinding = node.resolveConstructorBinding();
			// A constructor binding that cannot be resolved names no Cipher constructor.
			if (methodBinding == null) {
				return true;
			}
			String name = methodBinding.getName();
            if (constructorSignature.contains(name)) {
                ITypeBinding binding = methodBinding.getDeclaringClass();
                if (ITypeBindingUtilities.isType(binding, CLASS_NAME)) {
                    List args = node.arguments();
                    // A call with fewer than three arguments names no transformation, so it is
                    // passed over.
                    if (args.size() < 3) {
                        return true;
                    }
                    // The transformation is the third argument.
                    Expression argument = (Expression) args.get(2);
                    Object algorythm = ExpressionUtilities.resolveConstantExpressionValue(argument);
                    if (algorythm == null) {
                        algorythm = oldResolveConstantExpressionValue(argument);
                    }
                    if (algorythms.contains(((String) algorythm))) {
                            createViolation(node, VIOLATION_ID, new String[] { (String) algorythm});
                    }
                }
            }
            return true;
        }
		
	}
	
   /**
    * Resolves the constant value of a name or field reference whose type is primitive or String,
    * and returns null for any other expression or when bindings cannot be resolved.
    */
   public static Object oldResolveConstantExpressionValue(Expression expression) {
	   	// Unwrapping first lets the instanceof checks below see the inner name rather than the
	   	// wrapper node.
	   	expression = ExpressionUtilities.unwrap(expression);
	   	Object result = null;
		// Determine the type of the expression
		ITypeBinding type = expression.resolveTypeBinding();
		
		// Without a type binding nothing further can be resolved, so null is returned.
		if (type == null) {
			// Since we can not determine the type of the expression then we likely will not
			// be able to resolve the value of the expression
			result = null;

		} else if (type.isPrimitive() || ITypeBindingUtilities.isType(type, "java.lang.String")) { //$NON-NLS-1$
			// Type of expression is primitive or String so lets resolve the value
			
			if (expression instanceof SimpleName) {
				IBinding binding = ((SimpleName) expression).resolveBinding();
				if (binding instanceof IVariableBinding) {
					// IVariableBinding has the constant value if one is available
					result = ((IVariableBinding) binding).getConstantValue();
				} else {
					// Since binding is not an instance of IVariableBinding then we will
					// assume that the variable does not have a constant value
					result = null;
				}
			} else if (expression instanceof QualifiedName) {
				IBinding binding = ((QualifiedName) expression).resolveBinding();
				if (binding instanceof IVariableBinding) {
					// IVariableBinding has the constant value if one is available
					result = ((IVariableBinding) binding).getConstantValue();
				} else {
					// Since binding is not an instance of IVariableBinding then we will
					// assume that the variable does not have a constant value
					result = null;
				}
			} else if (expression instanceof FieldAccess) {
				IVariableBinding binding = ((FieldAccess) expression).resolveFieldBinding();
				if (binding instanceof IVariableBinding) {
					// IVariableBinding has the constant value if one is available
					result = binding.getConstantValue();
				} else {
					// Since binding is null then we will assume that the variable does not
					// have a constant value
					result = null;
				}
			} else if (expression instanceof SuperFieldAccess) {
				IVariableBinding binding = ((SuperFieldAccess) expression)
						.resolveFieldBinding();
				if (binding instanceof IVariableBinding) {
					// IVariableBinding has the constant value if one is available
					result = binding.getConstantValue();
				} else {
					// Since binding is null then we will assume that the variable does not
					// have a constant value
					result = null;
				}
			} else {
				// Since the expression type is not an instance of one of the following:
				// SimpleName, QualifiedName, FieldAccess or SuperFieldAccess
				// then we will assume that the expression does not have a constant value
				result = null;
			}
		}
		
		// Result stays null unless a variable binding carried a constant value.
		return result;
	}
   

}
