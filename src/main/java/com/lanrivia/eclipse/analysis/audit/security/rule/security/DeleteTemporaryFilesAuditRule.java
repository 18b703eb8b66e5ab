package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.VariableDeclaration;

/**
 * This audit rule makes sure that temporary files are deleted in the inside of the method.
 */
public class DeleteTemporaryFilesAuditRule extends CompilationUnitAuditRule {
	
	/**
	 * The same ID is used for a file that is never deleted, a file that is never stored, and a
	 * variable that is overwritten before deletion.
	 */
	protected static final String NOT_DELETED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.deleteTemporaryFiles.missing";
	
	/**
	 * @see com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule#createAnalyzer(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new DeleteTemporaryFilesCodeAuditor(this, context, this);
	}

	/**
	 * This Audit Rule object looks for code that creates a temporary file but
	 * does not delete that file.
	 */
	public static class DeleteTemporaryFilesCodeAuditor 
	extends SimpleViolationCodeAuditor {

		/**
		 * The rule that created this auditor.
		 */
		final DeleteTemporaryFilesAuditRule rule;

		/**
		 * @param rule the rule that created this auditor
		 * @param context this analyzers context
		 */
		public DeleteTemporaryFilesCodeAuditor(
				DeleteTemporaryFilesAuditRule  	rule,
				AnalysisContext 				context, 
				AnalysisItem 					item) {
			super(context, item);
			this.rule = rule;
		}
		
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(MethodDeclaration)
		 */
		public boolean visit(MethodDeclaration node) {
			// A fresh visitor per method keeps each method's record of created files separate.
			// Returning true lets methods in nested classes get their own visitor when the walk
			// reaches them.
			node.accept(new DeleteTemporaryFilesVisitor(this,node));
			return true;
		}

		/**
		 * This class is used by the auditor to keep track of each declared File
		 * variable.  
		 */
		private static class DeleteTemporaryFilesVisitor extends MethodDeclarationVisitor {
			
			/**
			 * The MethodDeclaration whose body is searched for temporary files.
			 */
			private final MethodDeclaration 	target;
			/**
			 * A map containing all of the files that have been created for the target method.
			 */
			private final Map 					vars;
			
			final DeleteTemporaryFilesCodeAuditor 	auditor;
			
			public DeleteTemporaryFilesVisitor(DeleteTemporaryFilesCodeAuditor 	auditor,MethodDeclaration methodDeclaration) {
				
				this.auditor = auditor;
				vars = new HashMap();
				target = methodDeclaration;
			}
			
			/**
			 * This method is called by the parent class whenever a method invocation node is encountered.
			 * @see MethodDeclarationVisitor#visit(MethodInvocation)
			 */
			public boolean visit(MethodInvocation node){

				// get the MethodInvocation binding
				IMethodBinding methodBindingInvocation = node.resolveMethodBinding();
				
				// if we can't find the binding just move on
				if(methodBindingInvocation == null)
					return true;
				

				// determine if the class declaring this method
				// is java.io.File
				String declaringClassNamespace = methodBindingInvocation.getDeclaringClass().getQualifiedName();
				// Both createTempFile and delete are recognized only when the resolved method is
				// declared by java.io.File itself.
				if(!declaringClassNamespace.equals("java.io.File"))
					return true;

				// extract the method name from the binding
				String mName = methodBindingInvocation.getName(); 

				// determine if this is a static method invocation
				boolean isStaticInvocation = (methodBindingInvocation.getModifiers() & Modifier.STATIC) == Modifier.STATIC;

				// if this is a static invocation of the method createTempFile
				if(isStaticInvocation && "createTempFile".equals(mName)){

					// determine if this node is the right side of an assignment
					if(node.getParent() instanceof Assignment){
						
						// get the Assignment node from its parent
						Assignment assignmentNode = (Assignment)node.getParent();

						// extract the corresponding variable binding
						IVariableBinding varBinding = ASTUtils.getVariableBinding(assignmentNode);

						// if no corresponding variable binding was found just get out of here
						if(varBinding == null)
							return true;

						// record this variable binding as a created file
						handleVarBinding(varBinding, node);
					
					// the created file initializes a declared variable
					} else if (node.getParent() instanceof VariableDeclaration) {
						// Covers initializers such as "File f = File.createTempFile(...)". A null
						// binding is ignored in handleVarBinding.
						handleVarBinding(((VariableDeclaration)node.getParent()).resolveBinding(), node);
					} else {
						// the created file is not kept in a variable, so it can't be deleted later
						auditor.createViolation(
									node, 
									DeleteTemporaryFilesAuditRule.NOT_DELETED_VIOLATION_ID, 
									AbstractAuditRule.EMPTY_PARAMETERS);
					}
				
					
					
					// this is a non/static invocation of a method called delete
				} else if("delete".equals(mName)){
					
					// A delete call clears a record only when its receiver is a plain or qualified
					// name bound to a variable. A call such as getFile().delete() leaves the
					// record in place.
					if(node.getExpression() instanceof Name){
						
			   			IBinding bind = ((Name)node.getExpression()).resolveBinding();
			   			if ( bind == null )
			   				return true;
			   			
			   			if ( bind instanceof IVariableBinding )
			   				vars.remove(bind);
					}
				} 
				
				return true;
			}
			
			private void handleVarBinding(IVariableBinding varBind, MethodInvocation node) {
				if (varBind == null)
					return;
				
   				// If the variable already holds an undeleted temporary file, the earlier creation
   				// is reported. The map then keeps the new invocation.
   				if (vars.keySet().contains(varBind)) {
   					auditor.createViolation(
									(MethodInvocation)vars.get(varBind), 
									DeleteTemporaryFilesAuditRule.NOT_DELETED_VIOLATION_ID, 
									AbstractAuditRule.EMPTY_PARAMETERS);
   				}
   				vars.put(varBind, node);
			}
			
			/**
			 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodDeclaration)
			 */
			public final boolean visit(MethodDeclaration node){
				// Declarations other than the target return false so that methods inside nested or
				// anonymous classes are not mixed into this method's record.
				if(node == target)
					return true;
				else
					return false;
			}
			
			public void endVisit(MethodDeclaration node) { 
				if(node == target){
					// Entries still left when the target method ends were never matched by a
					// delete call. Each one is reported at the invocation that created it.
					Set remains = vars.keySet();
					if(remains.size() > 0){
						for(Iterator i = remains.iterator();i.hasNext();)
							auditor.createViolation(
									(MethodInvocation)vars.get(i.next()), 
									DeleteTemporaryFilesAuditRule.NOT_DELETED_VIOLATION_ID, 
									AbstractAuditRule.EMPTY_PARAMETERS);

					}						
				}
			}
		}
	}
}
