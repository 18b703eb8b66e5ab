package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Reports each use (not the declaration) of a static field whose type is the class named by
 * classSignature, a dotted type name, or a subtype of it.
 */
public class FieldAccessCodeAuditor extends SimpleViolationCodeAuditor {

	private String classSignature;
	private String violationId;
	private Object[] parameters;

	public FieldAccessCodeAuditor(AnalysisContext context, AnalysisItem item) {
		super(context, item);
	}

	public boolean visit(SimpleName node) {
		// The field's own declaration is skipped, so only reads and writes of it are reported.
		if (!node.isDeclaration()) {
			IBinding binding = node.resolveBinding();
			// An unresolved name has no binding, and locals and parameters are variable bindings
			// too; isField leaves only fields.
			if (binding instanceof IVariableBinding) {
				IVariableBinding field = (IVariableBinding) binding;
				// classSignature, violationId and parameters are read as set, so set all three
				// before the audit runs.
				if (field.isField() && Modifier.isStatic(field.getModifiers())
						&& ITypeBindingUtilities.isTypeOrSubtype(field.getType(), classSignature))
					createViolation(node, violationId, parameters);
			}
		}
		return true;
	}

	/**
	 * @param classSignature the dotted name of the field type to look for
	 */
	public void setClassSignature(String classSignature) {
		this.classSignature = classSignature;
	}

	/**
	 * @param violationId the id of the reported violations
	 */
	public void setViolationId(String violationId) {
		this.violationId = violationId;
	}

	/**
	 * @param parameters the parameters of the reported violations
	 */
	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}
}
