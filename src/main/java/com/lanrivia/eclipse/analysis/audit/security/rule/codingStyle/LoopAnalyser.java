package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Collects the iterators validated in the conditions of <code>for</code> and
 * <code>while</code> loops and passes them to a <code>LoopBodyAnalyser</code>
 * that checks the body of the loop.
 * 
 */
public class LoopAnalyser extends SimpleViolationCodeAuditor {
    //collecting iterator names from expressions (init&condition).
    private ExpressionIterAnalyser initAnalyser;
    //will visit the body of the loop.
    private LoopBodyAnalyser bodyAnalyser;
    //used for storing already validated iterators because of loops.
    private List validatedIters;
    //these are needed to delegate parameters to LoopBodyAnalyser, this avoids creating a new 
    //LoopBodyAnalyser for evry ForLoop or WhileStatement object.
    private String violationId;
    private String[] params;
    
    public LoopAnalyser(AnalysisContext context, AnalysisItem item) {
        super(context, item);
        this.initAnalyser = new ExpressionIterAnalyser(this, context, item);
        this.bodyAnalyser = new LoopBodyAnalyser(context, item);
        this.validatedIters = new LinkedList();
        this.violationId = "";
        this.params = null;
    }
    
    /**
     * Initializers are scanned only to drive the expression analyser; the iterators found there
     * are discarded.
     */
    public boolean visit(ForStatement node) {
        //find out if initialise expression triggers possible violations
        List initializers = node.initializers();
        if (!initializers.isEmpty()) //could be blank expression
            for (int i = 0; i < initializers.size(); i++) {
                Expression init = (Expression)initializers.get(i);
                init.accept(initAnalyser);
                initAnalyser.clearIterators();
            }
        
        //need for recursion
        List oldIters = new LinkedList();
        if (!this.validatedIters.isEmpty())
            oldIters.addAll(validatedIters);

        // Cleared so that the body is checked only against iterators tested in this loop's
        // condition.
        validatedIters.clear();
        
        Expression exp = node.getExpression();
        if (exp != null) //this can be blank
        {
            exp.accept(initAnalyser);
            List callHasNext = initAnalyser.getIterators();
            initAnalyser.clearIterators();
        
            //build a list of iterators that are being validated
            for (Iterator i = callHasNext.iterator(); i.hasNext();) {
                String iter = (String) i.next();
                validatedIters.add(iter);
            }
        }
        
        Statement bl = node.getBody();
        
        //pass the validated iterators and violation settings to the body analyser
        bodyAnalyser.setValidatedIters(validatedIters);
        bodyAnalyser.setViolationId(this.violationId);
        bodyAnalyser.setParams(this.params);
        bodyAnalyser.setParent(bl);
        
        //visit the body now.
        bl.accept(bodyAnalyser);
        
        // Restores the enclosing loop's set before siblings and nested loops are visited by the
        // outer traversal.
        validatedIters = oldIters;
        return true;
    }
    
    public boolean visit(WhileStatement node) {
        Expression exp = node.getExpression();
        // The condition of a while statement is always present in the AST, so it is visited
        // without a null check.
        exp.accept(initAnalyser);
        List callHasNext = initAnalyser.getIterators();
        initAnalyser.clearIterators();
        
        List oldIters = new LinkedList();
        if (!this.validatedIters.isEmpty())
            oldIters.addAll(validatedIters);
        
        validatedIters.clear();
        validatedIters.addAll(callHasNext);
        
        Statement bl = node.getBody();
        
        //do same as in ForStatement
        bodyAnalyser.setValidatedIters(validatedIters);
        bodyAnalyser.setViolationId(this.violationId);
        bodyAnalyser.setParams(this.params);
        bodyAnalyser.setParent(bl);
        
        //visit the loop body
        bl.accept(bodyAnalyser);
        
        validatedIters = oldIters;
        return true;
    }

    public String getViolationId() {
        return this.violationId;
    }
    
    public void setViolationId(String violationId) {
        this.violationId = violationId;
    }

    public String[] getParams() {
        return this.params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }
    
    public List getValidatedIters() {
        // Returns a copy so that callers cannot change the live list; this cast assumes the list
        // is a LinkedList.
        return (List)((LinkedList)validatedIters).clone();
    }
    
    public void setValidatedIters(List validatedIters) {
        // Stores a copy; the argument must be a LinkedList or the cast fails.
        this.validatedIters = (List)((LinkedList)validatedIters).clone();
    }

    public void clearIters() {
        this.validatedIters.clear();
    }
    
    /**
     * used for finding iterators on any expression
     * it collects iterators whereever it matches "hasNext" and "=", such that
     * given any input it outpouts a list of iterators that are validated at the 
     * moment, but some of them may be out of scope....
     *
     */
    public static class ExpressionIterAnalyser extends SimpleViolationCodeAuditor {
        final LoopAnalyser analyser;
        private List iterators;
        private final String ITERATOR;
        private final String HASNEXT_SIGNATURE;
        
        public ExpressionIterAnalyser(LoopAnalyser analyser, AnalysisContext context, AnalysisItem item) {
            super(context, item);
            this.analyser = analyser;
            this.ITERATOR = "java.util.Iterator";
            this.HASNEXT_SIGNATURE = "hasNext";
            iterators = new LinkedList();
        }
        
        public List getIterators() {
            return (List)((LinkedList)iterators).clone();
        }
        
        public void setIterators(List iterators) {
            this.iterators = (List)((LinkedList)iterators).clone();
        }
        
        /**
         * Resolves bindings for every expression but records nothing.
         */
        public boolean visit(Expression node) {
            node.resolveTypeBinding();
            return true;
        }

        public boolean visit(Assignment node) {
            ITypeBinding type = node.getLeftHandSide().resolveTypeBinding();
            // Records the left side as written in the source, so matching is textual, for example
            // "it" or "this.it".
            if (ITypeBindingUtilities.isTypeOrSubtype(type, ITERATOR))
                iterators.add(node.getLeftHandSide().toString());
            return true;
        }
        public boolean visit(VariableDeclarationFragment node) {
            IVariableBinding binding= node.resolveBinding();
            if (binding == null) {
                addIncompleteBindingsViolation();
                return true;
            }
            ITypeBinding typeBinding= binding.getType();
            if (typeBinding == null) {
                addIncompleteBindingsViolation();
                return true;
            }
            if (ITypeBindingUtilities.isTypeOrSubtype(typeBinding, ITERATOR)) {
                iterators.add(node.getName().toString());
            }
                            
            return true;
        }
        
        /**
         * looks for "hasNext" 
         */
        public boolean visit(MethodInvocation node) {
            // Records the receiver text of any hasNext call; the receiver type is not checked
            // here.
            if (HASNEXT_SIGNATURE.equals(node.getName().getIdentifier()) && node.getExpression() != null)
                iterators.add(node.getExpression().toString());
            return true;
        }
        
        public void clearIterators() {
            iterators.clear();
        }
    }    
}
