/*
 * Reports Thread.start() calls made in the constructors of types that are not final. For each
 * class or interface declaration it visits, the auditor creates a fresh ConstructorAnalyzer for
 * every constructor body. That analyzer matches each resolved call against the Thread.start()
 * signature. Declarations marked final are skipped, and enums and records are separate node types
 * that this visit does not handle.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class StartMethodInvokedInConstructorAuditRule extends CompilationUnitAuditRule {

	@Override
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new StartMethodInvokedInConstructorCodeAuditor(this, context, this);
	}

	public static class StartMethodInvokedInConstructorCodeAuditor extends SimpleViolationCodeAuditor {

		private static final String VIOLATION_ID = "com.lanrivia.assist.eclipse.startMethodInvokedInConstructor.start";
		final StartMethodInvokedInConstructorAuditRule rule;
		
		public StartMethodInvokedInConstructorCodeAuditor(StartMethodInvokedInConstructorAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}
		
		@Override
		public boolean visit(TypeDeclaration node) {
			// Both branches return true, so nested type declarations are visited as well, each
			// judged by its own final modifier.
			if(!Modifier.isFinal(node.getModifiers())) {			
				MethodDeclaration[] methods = node.getMethods();
				for(int i=0; i < methods.length; i++) {
					if(methods[i].isConstructor()) {
						Block body = methods[i].getBody();
						if(body != null) {
							// A new analyzer is created for each constructor and gets this
							// auditor's context and item. A constructor without a body is skipped.
							ConstructorAnalyzer analyzer = new ConstructorAnalyzer(this, context, item);
							body.accept(analyzer);
						}
					}
				}
				return true;
			}			
			return true;
		}
	
		private static class ConstructorAnalyzer extends SimpleViolationCodeAuditor {
			private static final String START_SIGNATURE = "java.lang.Thread.start()";
			final StartMethodInvokedInConstructorCodeAuditor auditor;

			public ConstructorAnalyzer(StartMethodInvokedInConstructorCodeAuditor auditor, AnalysisContext context, AnalysisItem item) {
				super(context, item);
				this.auditor = auditor;
			}
			
			@Override
			public boolean visit(MethodInvocation node) {
				IMethodBinding methBinding = node.resolveMethodBinding();
				// Calls whose binding cannot be resolved are skipped.
				if(methBinding != null) {
					String signature = ASTNodeUtilities.computeSignature(methBinding);
	        		if(signature.equals(START_SIGNATURE)) {
						createViolation(node, VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
	        		}
				}
				return true;
			}		
		}
	}
}
