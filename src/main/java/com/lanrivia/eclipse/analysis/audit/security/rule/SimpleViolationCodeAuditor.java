/*
 * Turns an AST node into one violation over a single contiguous character range and records it
 * through the inherited addViolation. A plain node is reported over its whole source span. Type
 * and method declarations are narrowed to their name token, and that name's identifier is put in
 * front of the caller's parameters. Each overload ends in the private five-argument method, which
 * builds an AuditViolationImpl from the violation id, the analysis context, the two offsets and
 * the parameters.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractCodeAuditor;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * A specialised subclass of <code>CodeAuditor</code> that requires 
 * violations to be generated over a simple(single) range.
 * 
 */
public abstract class SimpleViolationCodeAuditor extends AbstractCodeAuditor {

	public SimpleViolationCodeAuditor(AnalysisContext context, AnalysisItem item) {
		super(context, item);
	}
	
	protected void createViolation(ASTNode node, String violationId, Object[] parameters) {
		int startIndex = node.getStartPosition();
		// The end offset is the start plus the node's length, so a node at 120 with length 8 gives
		// the range 120 to 128.
		int endIndex = startIndex+ node.getLength();
		createViolation(node, startIndex, endIndex, violationId, parameters);
	}
	
	protected void createViolation(TypeDeclaration node, String violationId, Object[] parameters) {
		// Only the type's name is marked, not the declaration with its whole body.
		createViolation0(node.getName(), violationId, parameters);
	}

	protected void createViolation(MethodDeclaration node, String violationId, Object[] parameters) {
		createViolation0(node.getName(), violationId, parameters);
	}
	
    /**
     * @param node = SimpleName of the TypeDeclaration or MethodDeclaration that will be highlighted
     * @param violationId The violationId of the violation 
     * @param parameters The parameters of the violation
     */
    private void createViolation0(SimpleName node, String violationId, Object[] parameters) {
        int startIndex = node.getStartPosition();
        int endIndex = startIndex + node.getLength();
        // One extra slot holds the identifier, so a null parameters array still gives a
        // one-element array; for name Foo and parameters {"a","b"} the result is {"Foo","a","b"}.
        Object[] params = new Object[parameters == null ? 1 : parameters.length + 1];
        params[0] = node.getIdentifier();
        if (parameters != null)
           System.arraycopy(parameters, 0, params, 1, parameters.length);

        createViolation(node, startIndex, endIndex, violationId, params);
    }
    
    private void createViolation(ASTNode node, int startIndex, int endIndex, 
            String violationId, Object[] parameters) {

        AuditViolationImpl violation = new AuditViolationImpl(violationId,
                getContext(), startIndex, endIndex, parameters);
        addViolation(violation);
    }
}
