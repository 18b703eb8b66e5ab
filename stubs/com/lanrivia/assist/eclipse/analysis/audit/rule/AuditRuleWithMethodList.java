/*
 * Stand-in for the analysis engine's AuditRuleWithMethodList (the engine cannot be had): a rule
 * keeping a list of methods in its preferences, one descriptor a line, by default
 * getDefaultMethods().
 */
package com.lanrivia.assist.eclipse.analysis.audit.rule;

import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;
import com.lanrivia.eclipse.analysis.utilities.StringUtilities;

public abstract class AuditRuleWithMethodList extends CompilationUnitAuditRule {

	private static final String METHOD_LIST = ".methodList"; //$NON-NLS-1$

	public abstract MethodDescriptor[] getDefaultMethods();

	@SuppressWarnings("deprecation")
	public MethodDescriptor[] getMethods() {
		String preferenceName = getPreferenceIdentifier() + METHOD_LIST;
		StringBuilder defaults = new StringBuilder();
		for (MethodDescriptor method : getDefaultMethods())
			defaults.append(defaults.length() > 0 ? "\n" : "").append(method); //$NON-NLS-1$ //$NON-NLS-2$
		getPreferenceStore().setDefault(preferenceName, defaults.toString());
		String[] descriptors = StringUtilities.splitString(getPreferenceStore().getString(preferenceName), "\n", true); //$NON-NLS-1$
		MethodDescriptor[] methods = new MethodDescriptor[descriptors.length];
		for (int i = 0; i < descriptors.length; i++)
			methods[i] = new MethodDescriptor(descriptors[i]);
		return methods;
	}
}
