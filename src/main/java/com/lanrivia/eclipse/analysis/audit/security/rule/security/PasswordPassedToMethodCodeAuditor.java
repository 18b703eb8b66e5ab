/*
 * Tracks variables that receive the result of a password getter call and reports calls that pass
 * such a variable as a String or byte[] argument. The set of tracked bindings grows when one
 * tracked variable is assigned to another and shrinks when a tracked variable is overwritten. A
 * stack holds a copy of the set for each open type declaration, so variables added inside a nested
 * type are dropped when that type ends. ContainsPasswordChecker reads the same set to decide,
 * argument by argument, whether the expression names a tracked variable, and matches go to
 * passwordPassed.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * This is an abstract code auditor to find calls of methods which receive
 * passwords in the class.
 *
 */
public abstract class PasswordPassedToMethodCodeAuditor extends PasswordDetectingCodeAuditor 
{   
    /**
     * Bindings of the variables currently known to hold a password; ContainsPasswordChecker reads
     * this set directly.
     */
    private final Set   passwords = new HashSet(); 
    private final Stack passwordsStack = new Stack();
    private final ContainsPasswordChecker checker;
    
    public PasswordPassedToMethodCodeAuditor(AnalysisContext context, AnalysisItem item) 
    {
        super(context, item);  
        this.checker = new ContainsPasswordChecker(this);
    } 
    
    protected void handlePasswordGetterNode(MethodInvocation node, String propName) 
    {
        // Only a variable the helper finds to receive the call's result is tracked, so a getter
        // call with no target adds nothing.
        IVariableBinding var = ASTUtils.getAssignedVariableBinding(node);
        if (var != null) 
        {
            passwords.add(var);
        }
    }
    
    public boolean visit(TypeDeclaration node) 
    {
        HashSet tmp = new HashSet(); 
        tmp.addAll(passwords);
        passwordsStack.push(tmp);
        return true;
    }    
    
    public void endVisit(TypeDeclaration node) 
    {
        // The set is reset to the copy saved when this type was entered.
        passwords.clear();
        final HashSet tmp  = (HashSet)passwordsStack.pop();
        passwords.addAll(tmp);       
    }
    
    public boolean visit(MethodInvocation node) 
    {
        // Calling the superclass first records the getter's target variable before the arguments
        // are checked.
        super.visit(node);
        IMethodBinding binding = null;
        ITypeBinding type = null;
        if ( node != null && (binding = node.resolveMethodBinding()) != null && (type = binding.getDeclaringClass()) != null ) 
        {
            ITypeBinding[] paramTypes = binding.getParameterTypes();
            // The loop stops at the shorter of the parameter and argument lists, so neither list
            // is indexed past its end.
            for (int i = 0; i < paramTypes.length && i < node.arguments().size(); i++) 
            {
                if (ITypeBindingUtilities.isType(paramTypes[i], "java.lang.String") || 
                        ITypeBindingUtilities.isType(paramTypes[i], "[B")) 
                {
                    // The checker is reused, so its result and name cache are reset before each
                    // argument.
                    checker.prepare();
                    Expression param = (Expression)node.arguments().get(i);
                    param.accept(checker);
                    if (checker.containsPassword()) 
                    {
                        passwordPassed(node, type, binding, i, param);
                    }
                }
            }
            return true;
        }
        return true;
    }

    protected abstract void passwordPassed(MethodInvocation node, 
                                           ITypeBinding declaringType,
                                           IMethodBinding binding, 
                                           int index,
                                           Expression param);
    
    
    public boolean visit(Assignment node) 
    {
        checkPossibleVariableAssigment(node.getRightHandSide(), node.getLeftHandSide());
        return true;
    }
    
    /**
     * For example, p2 = p adds p2 when p is tracked, and p = other removes p. This runs before the
     * right-hand side is visited, so a tracked variable reassigned from a password getter is first
     * removed here and can be added again when that call is visited.
     */
    private void checkPossibleVariableAssigment(Expression rightExpression, Expression leftExpression) 
    {
        IVariableBinding right = ASTNodeUtilities.getVariableBinding(rightExpression);
        IVariableBinding left= ASTNodeUtilities.getVariableBinding(leftExpression);
        if (right != null && left != null && passwords.contains(right)) 
        {
            passwords.add(left);
        } 
        else if (left != null && passwords.contains(left)) 
        {
            passwords.remove(left);
        }
    }
    
    
    /**
     * Visits one argument expression and sets its result once a name in it resolves to a tracked
     * binding.
     */
    private static class ContainsPasswordChecker extends ASTVisitor 
    {
        private boolean result;
        /**
         * Names of the tracked variables, filled by prepare, so bindings are resolved only for
         * names that could match.
         */
        private Set varNames;
        final PasswordPassedToMethodCodeAuditor auditor;        
        
        private ContainsPasswordChecker(PasswordPassedToMethodCodeAuditor auditor) 
        {
            this.auditor = auditor;
            result   = false;
            varNames = new HashSet();
        }
        
        public boolean visit(SimpleName node) 
        {
            if (result) 
            {
                return false;
            }
            handleNameNode(node);
            return true;
        }
        
        public boolean visit(QualifiedName node) 
        {
            if (result) 
            {
                return false;
            }
            // Only the last segment is checked, so in obj.pwd the candidate is pwd.
            handleNameNode(node.getName());
            return true;
        }         
        
        private void handleNameNode(SimpleName node) 
        {
            String name = node.getIdentifier();
            // Matching on the identifier alone is not enough, because another variable can share
            // the name; the binding must also be in the tracked set.
            if (varNames.contains(name)) 
            {
                IVariableBinding binding = ASTNodeUtilities.getVariableBinding(node);
                if (auditor.passwords.contains(binding)) 
                {
                    this.result = true;
                }
            }
        }
        
        public boolean containsPassword() 
        {
            return result;
        }
        
        public void prepare() 
        {
            this.result = false;
            varNames.clear();
            for (Iterator i = auditor.passwords.iterator(); i.hasNext();) 
            {
                IVariableBinding binding = (IVariableBinding)i.next();
                varNames.add(binding.getName());
            }
        }
    }
}
