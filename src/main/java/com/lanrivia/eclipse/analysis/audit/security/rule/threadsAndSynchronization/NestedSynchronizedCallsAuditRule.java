/*
 * Reports calls to synchronized methods made from code that already holds a lock the call would
 * take again. For each call to a synchronized method, getParentMethodOrBlock finds the nearest
 * enclosing method declaration or synchronized block, and only that one is compared. A method
 * matches if it is synchronized, has the same static-ness and the call has no receiver or its own
 * this. A block matches if it locks this, or locks the same variable as the receiver. isSameType
 * settles whether an explicit this names the class of the current method.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class NestedSynchronizedCallsAuditRule extends CompilationUnitAuditRule {

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new NestedSynchronizedCallsAuditor(this, context);
	}
	
	public static class NestedSynchronizedCallsAuditor extends SimpleViolationCodeAuditor {
		final NestedSynchronizedCallsAuditRule rule;
		
		public NestedSynchronizedCallsAuditor(NestedSynchronizedCallsAuditRule rule, AnalysisContext context) {
			super(context, rule);
			this.rule = rule;
		}
		
		@Override
		public boolean visit(MethodInvocation node) {
			IMethodBinding binding = node.resolveMethodBinding();
			if(binding != null && Modifier.isSynchronized(binding.getModifiers())) {
				// Only the nearest of the two decides: for a synchronized block inside a
				// synchronized method, the block's lock is compared and the method's is not. A
				// call outside any method or block, such as one in a field initializer, gets null
				// and is not checked.
				ASTNode parent = getParentMethodOrBlock(node);
				if(parent == null)
					return true;
				
				if((parent instanceof MethodDeclaration)) {
					MethodDeclaration currentMethod = (MethodDeclaration) parent;
					// The XOR is true when exactly one of the two methods is static. Negated, it
					// requires both to be static or both to be instance methods, since a static
					// synchronized method locks the class and an instance one locks the object.
					if(Modifier.isSynchronized(currentMethod.getModifiers()) &&
							!((Modifier.isStatic(currentMethod.getModifiers()) ^ 
							   Modifier.isStatic(binding.getModifiers())))) {
						Expression exp = node.getExpression();
						// Example: inside synchronized void a(), the calls b() and this.b() to
						// synchronized void b() are reported, and other.b() is not.
						if(exp == null || (exp instanceof ThisExpression && isSameType((ThisExpression) exp, currentMethod)))
							createViolation(node, "com.lanrivia.assist.eclipse.audit.nestedSynchronizedCalls.method", new Object[] {node.getName().getIdentifier(), currentMethod.getName().getIdentifier()});
					}
				}
				else if(parent instanceof SynchronizedStatement) {
					SynchronizedStatement statement = (SynchronizedStatement) parent;
					MethodDeclaration currentMethod = ASTNodeUtilities.getEnclosingMethod(statement);
					String methodName;
					// When no enclosing method is found, the report names the code <initializer>.
					if(currentMethod == null) methodName = "<initializer>";
					else methodName = currentMethod.getName().getIdentifier();
					Expression exp = node.getExpression();
					Expression synch = statement.getExpression();
					if(exp != null && !(exp instanceof ThisExpression)) {
						// Receiver and lock must both be plain names resolving to the same
						// variable binding. So synchronized(buf) { buf.append(s); } is reported
						// when the resolved append is synchronized, while a field access such as
						// this.buf is not compared.
						if(synch instanceof SimpleName && exp instanceof SimpleName) {
							SimpleName expres = (SimpleName) exp;
							IBinding expBind = expres.resolveBinding();
							SimpleName synchro = (SimpleName) synch;
							IBinding synchBind = synchro.resolveBinding();
							if(expBind instanceof IVariableBinding &&
									synchBind instanceof IVariableBinding) {
								if(expBind.equals(synchBind)) {
									createViolation(node, "com.lanrivia.assist.eclipse.audit.nestedSynchronizedCalls.statement", new Object[] {methodName});
								}
							}
						}
					}
					// A static method locks its Class object, not this.
					else if(synch instanceof ThisExpression && !Modifier.isStatic(binding.getModifiers())) {
						createViolation(node, "com.lanrivia.assist.eclipse.audit.nestedSynchronizedCalls.statement", new Object[] {methodName});
					}
				}
			}
			return true;
		}

		/**
		 * Returns true when the method's enclosing TypeDeclaration resolves to the same type as
		 * the this expression, so Outer.this.m() inside a method of Inner gives false. When the
		 * method does not sit directly in a TypeDeclaration, as in an anonymous class or an enum,
		 * only an unqualified this counts. A TypeDeclaration whose binding cannot be resolved
		 * gives false.
		 */
		private boolean isSameType(ThisExpression node, MethodDeclaration method) {
			ASTNode parent = method.getParent();
			if(parent != null && (parent instanceof TypeDeclaration)) {
				ITypeBinding type = ((TypeDeclaration) parent).resolveBinding();
				if(type != null) {
					if(type.equals(node.resolveTypeBinding())) {
						return true;
					}
					return false;
				}
			}
			else if(node.getQualifier() == null)
				return true;
			
			return false;
		}

		/**
		 * Starts at the call itself, which is neither kind, and climbs the parent links. Lambdas
		 * are passed through, so a call in a lambda written inside a synchronized block is
		 * compared with that block.
		 */
		private ASTNode getParentMethodOrBlock(MethodInvocation node) {
			ASTNode parent = node;
			while(parent != null) {
				if(parent instanceof MethodDeclaration) return parent;
				if(parent instanceof SynchronizedStatement) return parent;
				
				parent = parent.getParent();
			}
			return null;
		}
	}	
}
