package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * <p>This is a convenience class for visiting method declarations.</p>
 * <p>Differences over ASTVisitor include that visiting a TypeDeclaration or an AnonymousClassDeclaration
 * returns false, so the visitor does not descend into nested types.</p>
 *
 */
public abstract class MethodDeclarationVisitor extends ASTVisitor {
	 
	 /**
	  * Final so subclasses cannot re-enable descent into nested types.
	  */
	 public final boolean visit(TypeDeclaration node) {
		return false;
	 }
	 
	 public final boolean visit(AnonymousClassDeclaration node) {
		return false;
	 }
	 
}
