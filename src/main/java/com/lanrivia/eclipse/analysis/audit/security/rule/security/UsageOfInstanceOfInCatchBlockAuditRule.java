package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InstanceofExpression;

/**
 * Audit rule that flags instanceof checks on the caught exception inside a catch block.
 */
public class UsageOfInstanceOfInCatchBlockAuditRule extends CompilationUnitAuditRule {

	/**
	 * @see com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem#createAnalyzer(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		// The rule itself is passed as the analysis item, so violations are reported against this
		// rule.
		return new UsageOfInstanceOfInCatchBlockCodeAuditor(this, context, this);
	}
	/**
	 * Auditor that inspects catch blocks for instanceof checks on the caught exception
	 */
	public static class UsageOfInstanceOfInCatchBlockCodeAuditor extends SimpleViolationCodeAuditor {
		
		/**
		 * Violation id used to create the violation
		 */
		private final String VIOLATION_ID;
		
		/**
		 * @param context
		 * @param item
		 */
		public UsageOfInstanceOfInCatchBlockCodeAuditor(UsageOfInstanceOfInCatchBlockAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.useOfInstanceOfInCatchBlock.usage";  //$NON-NLS-1$
		}
		
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.CatchClause)
		 */
		public boolean visit(CatchClause node) {
			// Only the catch body is scanned; instanceof checks outside the catch block are not
			// reported.
			Block body=node.getBody();
			if(body == null){
				return true;
			} else {
	            // A fresh analyser per catch clause means each one compares against its own
	            // exception variable name.
	            CatchCodeAnalyser visitor = new CatchCodeAnalyser(this, context, item);
	            // The analyser must get the exception name before accept runs, because
	            // visit(InstanceofExpression) reads exc without a null check.
	            visitor.setExc(node.getException().getName()); 
	            body.accept(visitor);
			}
			return true;
		}	
		
		/**
		 * This class iterate over statements in catch block and looks for InstanceofExpression with left operand  
		 * which is equals exception name
		 */
		private static class CatchCodeAnalyser extends SimpleViolationCodeAuditor {
			
			private Expression exc;

			/**
			 * @param context or null if the the auditor must perform analysis using it's internal analysis context home
			 * @param item for which this analyzer is being created; cannot be <code>null</code>
			 */
			public CatchCodeAnalyser(UsageOfInstanceOfInCatchBlockCodeAuditor auditor, AnalysisContext context, AnalysisItem item) {
				super(context, item);
			}
	
			/**
			 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.InstanceofExpression)
			 */
			public boolean visit(InstanceofExpression node) {
				Expression left = node.getLeftOperand();
				// Names are compared by their source text, so "e instanceof IOException" matches a
				// caught "e", but a shadowing local of the same name in a nested scope would also
				// match.
				if (left != null && left.toString().equals(exc.toString())) {
					// The violation id string is repeated here instead of read from the outer
					// auditor's VIOLATION_ID, so the two must be kept equal.
					createViolation(node, "com.lanrivia.assist.eclipse.audit.useOfInstanceOfInCatchBlock.usage", EMPTY_PARAMETERS); //$NON-NLS-1$
				}
				return true;
			}

			/**
			 * Getter for field 'exc'.
			 * 
			 * @return Expression
			 */
			public Expression getExc() {
				return exc;
			}

			/**
			 * Setter for field 'exc'.
			 * 
			 * @param exc The exc to set.
			 */
			public void setExc(Expression exc) {
				this.exc = exc;
			}

		}
		
	}
	
}
