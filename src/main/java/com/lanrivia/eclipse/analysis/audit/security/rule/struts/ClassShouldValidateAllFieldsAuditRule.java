/*
 * Checks that each validate method of an ActionForm type reads every non-static field the type
 * declares. For each validate body, the outer auditor runs the nested body visitor, which appends
 * every field binding it meets to the outer auditor's referencedFields list. The outer auditor
 * then compares that list with the type's declared fields and reports each unread field on the
 * method's name. It clears the list before the next method, so the shared list only ever holds one
 * body's data.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.LinkedList;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ClassShouldValidateAllFieldsAuditRule extends CompilationUnitAuditRule {

	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ClassShouldValidateAllFieldsCodeAuditor(this, context, this);
	}

	public static class ClassShouldValidateAllFieldsCodeAuditor extends SimpleViolationCodeAuditor {
		private final String CLASS_SHOULD_VALIDATE_ALL_FIELDS_VIOLATION_ID;
		/**
		 * One body visitor is built per auditor and reused for every validate body; its results
		 * land in referencedFields, not in the visitor itself.
		 */
		private ClassShouldValidateAllFieldsBodyAnalizer bodyAnalizer;	
		// validate(ActionMapping mapping, ServletRequest request)	
		private static final String VALIDATE_METHOD_SIGNATURE_ONE = "validate(Qorg.apache.struts.action.ActionMapping;,Qjavax.servlet.ServletRequest;)";
		
		// validate(ActionMapping mapping, HttpServletRequest request)
		private static final String VALIDATE_METHOD_SIGNATURE_TWO = "validate(Qorg.apache.struts.action.ActionMapping;,Qjavax.servlet.http.HttpServletRequest;)";

		private static final String TYPE_NAME = "org.apache.struts.action.ActionForm";
		private LinkedList referencedFields;
		
		final ClassShouldValidateAllFieldsAuditRule rule;

		public ClassShouldValidateAllFieldsCodeAuditor(ClassShouldValidateAllFieldsAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			super(context, item);
			this.rule = rule;
			CLASS_SHOULD_VALIDATE_ALL_FIELDS_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.classShouldValidateAllFields.validate";
			bodyAnalizer = new ClassShouldValidateAllFieldsBodyAnalizer(this, context, item);
			referencedFields = new LinkedList();
		}

		/**
		 * 
		 * TypeDeclaration
		 * 
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.TypeDeclaration)
		 */
		public boolean visit (TypeDeclaration node) {
			ITypeBinding binding = node.resolveBinding();
			MethodDeclaration methodDeclaration[] = null;
			
			// A declaration whose binding cannot be resolved is skipped without a report.
			if(null != binding) {
				// The gate needs the type to be ActionForm or a subtype and to declare one of the
				// two validate overloads; a form with neither is left alone here.
				if(ITypeBindingUtilities.isTypeOrSubtype(binding, TYPE_NAME ) 
				 && ( ASTNodeUtilities.findLocalMethod(binding, VALIDATE_METHOD_SIGNATURE_ONE) != null
				 || ASTNodeUtilities.findLocalMethod(binding, VALIDATE_METHOD_SIGNATURE_TWO) != null ) ) {
					
					methodDeclaration = node.getMethods();
					for(int i = 0; i < methodDeclaration.length; i ++) {

						String name = methodDeclaration[i].getName().getIdentifier();
						// The match is by name only, so once the gate passes, every method named
						// validate is checked, whatever its parameters.
						if(name.equals("validate")) {

							Block bl = methodDeclaration[i].getBody();
							// An abstract validate has no body to check.
							if (bl == null) continue;
							bl.accept(bodyAnalizer);

							// This is a snapshot of the fields the body touched. For example, with
							// fields name and age and a body that reads only this.name, the array
							// holds the binding of name, and age is reported.
							Object[] varBindingInMethod = referencedFields.toArray();
							// Declared fields include static ones, which are no form fields and
							// are skipped below.
							IVariableBinding[] varBindingInClass = binding.getDeclaredFields();
							
							// check if every member field of this class is visited during this method call
							for (int j = 0; j < varBindingInClass.length; j++ ) {
							
								IVariableBinding field = varBindingInClass[j];
								boolean referenced = false;
								// The search is linear and uses equals; repeated entries are
								// harmless because it stops at the first match.
								for (int k = 0; k < varBindingInMethod.length; k++) {
									if ( varBindingInMethod[k].equals(field)) {
										referenced = true;
										break;
									}
								}
								if (!referenced && !Modifier.isStatic(field.getModifiers())) {
									// Each missing field gives its own violation on the same
									// method name node, so two unread fields give two reports
									// there.
									createViolation ( methodDeclaration[i].getName(), CLASS_SHOULD_VALIDATE_ALL_FIELDS_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS );
								}
							} // end for
							
							// Without this, fields read in one validate method would count as read
							// in the next.
							referencedFields.clear();
						}
					}
				}
			}
			return true;
		}
		
		public boolean visit (MethodDeclaration node) {
			return true;
		}
		
		public void endVisit (TypeDeclaration node) {
		}
		
	
		/**
		 * A separate visitor, so that only the validate body is scanned, not the rest of the type.
		 */
		public static class ClassShouldValidateAllFieldsBodyAnalizer extends SimpleViolationCodeAuditor {
			final ClassShouldValidateAllFieldsCodeAuditor auditor;
			public ClassShouldValidateAllFieldsBodyAnalizer(ClassShouldValidateAllFieldsCodeAuditor auditor, AnalysisContext context,
					AnalysisItem item) {
				super(context, item);
				this.auditor = auditor;
			}
			
			public boolean visit(Block node) {
				return true;
			}
			
			public boolean visit(SimpleName node) {
				IBinding binding = node.resolveBinding();
				IVariableBinding variableBinding = null;
				// A null binding fails instanceof, so unresolved names are ignored; a local
				// variable that shadows a field is not a field binding and is not counted.
				if (binding instanceof IVariableBinding) {
					variableBinding = ((IVariableBinding)binding);
					if( variableBinding.isField() ) {
						auditor.referencedFields.add(variableBinding);
					}
				}
				return true;
			}
		}	
	}
}
