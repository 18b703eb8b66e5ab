/*
 * Tracks, during a Java AST walk, whether the innermost enclosing class is an ActionForm type, so
 * subclasses can decide what to report. Each named or anonymous class declaration pushes a flag
 * when it is entered and pops it when it is left. extendActionForm then returns the flag of the
 * nearest enclosing class, or false outside any class.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.core.util.BooleanStack;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public abstract class ClassExtendActionFormCodeAuditor extends SimpleViolationCodeAuditor {

    /**
     * stack of booleans to indicate whether or not a nested class is
     * a subtype of ActionForm. Needed for inner anonymous subclasses
     */
    private BooleanStack isExtendActionForm;

    /**
     * Fully qualified name that class bindings are compared against.
     */
    public final String TYPE_NAME = "org.apache.struts.action.ActionForm";

    /**
     * Constructor
     */
    public ClassExtendActionFormCodeAuditor(AnalysisContext context,
                                                AnalysisItem item) {
		super(context, item);

        // The false at the bottom of the stack answers queries made outside any class and is never
        // popped, because every push has a matching pop.
        isExtendActionForm = new BooleanStack();

        /* default class to false */
        isExtendActionForm.push(false);
	}

    /* (non-Javadoc)
     * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.TypeDeclaration)
     */
    public boolean visit(TypeDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		// A named type matches when it is ActionForm itself or a subtype of it; an unresolved
		// binding pushes false.
		if (binding != null &&
		    ITypeBindingUtilities.isTypeOrSubtype(binding, TYPE_NAME)
        ) {
            isExtendActionForm.push(true);
        } else
            isExtendActionForm.push(false);

        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.AnonymousClassDeclaration)
     */
    public boolean visit(AnonymousClassDeclaration node) {
		ITypeBinding binding = node.resolveBinding();
		// Only the subtype test is used, because an anonymous class can never be ActionForm
		// itself.
		if (binding != null &&
            ITypeBindingUtilities.isSubtype(binding, TYPE_NAME)
        ) {
            isExtendActionForm.push(true);
        } else
            isExtendActionForm.push(false);

        return true;
    }

    public void endVisit(TypeDeclaration node) {
        // Pairs with the push in visit, which happens on every path, so the stack stays balanced.
        isExtendActionForm.pop();
    }

    public void endVisit(AnonymousClassDeclaration node) {
        isExtendActionForm.pop();
    }

    public boolean extendActionForm() {
        // Reads the top of the stack without removing it, so calling this repeatedly has no side
        // effects.
        return isExtendActionForm.peek();
    }
}
