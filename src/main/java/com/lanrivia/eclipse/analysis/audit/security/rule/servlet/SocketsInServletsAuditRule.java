/*
 * Reports a violation wherever code inside a servlet method calls a method or constructor tied to
 * java.net.Socket or java.net.ServerSocket. The rule only builds the nested auditor. The auditor's
 * two node visits skip nodes outside servlet methods, resolve the method or constructor binding,
 * and pass it to one shared check that tests it against each socket class in turn.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.servlet;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * <p>Audit rule to notify when sockets are created in servlet classes</p>
 */
public class SocketsInServletsAuditRule extends
		CompilationUnitAuditRule {

	/**
	 * the fully qualified names of sockets classes
	 */
	private static final String[] SOCKETS_CLASSES = { "java.net.Socket",
			"java.net.ServerSocket" };

	/**
	 * sockets present violation id
	 */
	protected static final String SOCKET_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.socketsInServlets.present";

	/**
	 * Constructs a <code>SocketsInServletsAuditRule</code>
	 */
	public SocketsInServletsAuditRule() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem#createAnalyzer(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		// The rule is passed twice, once as the auditor's rule and once as its AnalysisItem.
		return new SocketsInServletsCodeAuditor(this, context, this);
	}

	public static class SocketsInServletsCodeAuditor extends
			SimpleViolationCodeAuditor {
		final SocketsInServletsAuditRule rule;

		/**
		 * @param rule
		 * @param context
		 * @param item
		 */
		public SocketsInServletsCodeAuditor(SocketsInServletsAuditRule rule, AnalysisContext context,
				AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}

		public boolean visit(MethodInvocation node) {
			// Returning true here skips only this node; the walk still reaches its children.
			if (!ASTUtils.isNodeInServletMethod(node))
				return true;

			// The binding may be null if it cannot be resolved; the shared check handles that
			// case.
			IMethodBinding binding = node.resolveMethodBinding();
			return visit(binding, node);
		}

		public boolean visit(ClassInstanceCreation node) {
			if (!ASTUtils.isNodeInServletMethod(node))
				return true;

			// A constructor binding lets `new Socket(...)` match through the class that declares
			// the constructor.
			IMethodBinding binding = node.resolveConstructorBinding();
			return visit(binding, node);
		}

		/**
		 * @param binding
		 *            method binding being invoked/instantiated
		 * @param node
		 *            ast node of method invocation/class instance creation
		 * @return whether to continue walking ast
		 */
		protected boolean visit(IMethodBinding binding, ASTNode node) {
			// An unresolved binding produces no violation, and the walk goes on.
			if (binding == null)
				return true;

			for (int i = 0; i < SOCKETS_CLASSES.length; i++) {
				// A call also matches when its return type is the socket class or a subtype, so a
				// factory call returning a ServerSocket is reported too.
				if ((ASTUtils.isMethod(binding, SOCKETS_CLASSES[i], null, true))
						|| ITypeBindingUtilities.isTypeOrSubtype(binding
								.getReturnType(), SOCKETS_CLASSES[i])) {
					createViolation(node, SOCKET_VIOLATION_ID,
							EMPTY_PARAMETERS);
					// Stopping at the first match limits each node to a single violation.
					break;
				}
			}

			// Always continuing lets calls nested in arguments be checked as well.
			return true;
		}
	}
}
