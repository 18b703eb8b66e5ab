/*
 * Reports each call whose resolved signature is in a configured list, unless the call runs under a
 * lock taken on its own receiver. Callers set the signatures, violation id and parameters through
 * the setters, then pass a method body to accept. visit checks every call it meets and asks
 * isLocked whether an enclosing synchronized method or block guards it; isLocked finds this out by
 * walking up the tree from the call.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;

public final class MethodInvocationFinder extends SimpleViolationCodeAuditor {
	
	private String violationId = "";
	private String[] methodSignature;
	private Object[] params;
	
	public MethodInvocationFinder(AnalysisContext context, AnalysisItem item) {
		super(context, item);
	}
	
	/**
	 * A call whose binding cannot be resolved is skipped. Children are visited in every case, so
	 * calls nested in arguments are checked too. setMethodSignature must run first, because the
	 * loop reads that array.
	 */
	public boolean visit(MethodInvocation node) {
		IMethodBinding binding = node.resolveMethodBinding();
		if(binding != null) {
			String signature = ASTNodeUtilities.computeSignature(binding);
			Expression expression = node.getExpression();
			// A signature listed twice reports the same call twice.
			for(int i = 0; i < methodSignature.length; i++)
				if(signature.equals(methodSignature[i]) && !isLocked(node, expression))
					createViolation(node, violationId, params);
					
			return true;
		}
		return true;
	}
	
	/**
	 * Walks every ancestor up to the root, not only up to the nearest method, and returns true at
	 * the first lock that matches the receiver. Example: in synchronized(lock) { lock.notify(); }
	 * the names lock and lock match, so no violation is reported. In synchronized(this) {
	 * other.notify(); } nothing matches, so false is returned.
	 */
	private boolean isLocked(ASTNode node, Expression expression) {
		for(ASTNode tmp = node.getParent(); tmp != null; tmp = tmp.getParent()) {
			if(tmp instanceof MethodDeclaration) {
				MethodDeclaration methDecl = (MethodDeclaration) tmp;
				// A synchronized instance method locks this, so it covers only calls with no
				// receiver or an explicit this.
				if(Modifier.isSynchronized(methDecl.getModifiers())) {
					if(expression == null || expression instanceof ThisExpression) {
						return true;
					}
				}
			}
			else if(tmp instanceof SynchronizedStatement) {
				SynchronizedStatement statement = (SynchronizedStatement) tmp;
				Expression synchExp = statement.getExpression();
				if(expression != null) {
					// Names are compared by identifier text, not by binding, so a local variable
					// and a field that are both called lock count as the same lock.
					if(expression instanceof SimpleName && synchExp instanceof SimpleName) {
						SimpleName synchName = (SimpleName) synchExp;
						SimpleName objName = (SimpleName) expression;
						if(synchName.getIdentifier().equals(objName.getIdentifier())) {
							return true;
						}
					}
					else if(expression instanceof ThisExpression && synchExp instanceof ThisExpression) {
						if(expression.resolveTypeBinding().equals(synchExp.resolveTypeBinding())) {
							return true;
						}
					}
				}
				else if(expression == null) {
					if(synchExp instanceof ThisExpression) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * @return Returns the methodSignature.
	 */
	public String[] getMethodSignature() {
		return methodSignature;
	}
	/**
	 * @param methodSignature The methodSignature to set.
	 */
	public void setMethodSignature(String[] methodSignature) {
		this.methodSignature = methodSignature.clone();
	}
	/**
	 * @return Returns the violationId.
	 */
	public String getViolationId() {
		return violationId;
	}
	/**
	 * @param violationId The violationId to set.
	 */
	public void setViolationId(String violationId) {
		this.violationId = violationId;
	}
	public Object[] getParams() {
		return params;
	}
	public void setParams(Object[] params) {
		this.params = (String[]) params.clone();
	}
}
