/*
 * Stand-in for the analysis engine's MethodDescriptor (the engine cannot be had): names a method as
 * <code>type.method(parameter types)</code>, <code>type.method</code> (any overload) or
 * <code>type.SimpleTypeName</code> (its constructors).
 */
package com.lanrivia.assist.eclipse.analysis.audit.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

public class MethodDescriptor {

	private final String descriptor;
	private final String typeName;
	private final String methodName;
	/** null when any overload matches. */
	private final String[] parameterTypes;

	public MethodDescriptor(String descriptor) {
		this.descriptor = descriptor;
		int open = descriptor.indexOf('(');
		String qualifiedName = (open < 0 ? descriptor : descriptor.substring(0, open)).trim();
		int dot = qualifiedName.lastIndexOf('.');
		typeName = qualifiedName.substring(0, dot);
		methodName = qualifiedName.substring(dot + 1);
		if (open < 0) {
			parameterTypes = null;
		} else {
			List<String> types = new ArrayList<String>();
			for (String type : eraseTypeArguments(descriptor.substring(open + 1, descriptor.lastIndexOf(')'))).split(","))
				if (type.trim().length() > 0)
					types.add(type.trim());
			parameterTypes = types.toArray(new String[types.size()]);
		}
	}

	private static String eraseTypeArguments(String text) {
		StringBuilder erased = new StringBuilder();
		int depth = 0;
		for (char c : text.toCharArray()) {
			if (c == '<')
				depth++;
			else if (c == '>')
				depth--;
			else if (depth == 0 && c != ' ')
				erased.append(c);
		}
		return erased.toString();
	}

	/** True when the binding is this method, declared by the type or a subtype of it. */
	public boolean isIncluded(IMethodBinding method) {
		if (method == null)
			return false;
		ITypeBinding declaring = method.getDeclaringClass().getErasure();
		String name = method.isConstructor() ? declaring.getName() : method.getName();
		if (!methodName.equals(name) || !ITypeBindingUtilities.isTypeOrSubtype(declaring, typeName))
			return false;
		if (parameterTypes == null)
			return true;
		ITypeBinding[] parameters = method.getMethodDeclaration().getParameterTypes();
		if (parameters.length != parameterTypes.length)
			return false;
		for (int i = 0; i < parameters.length; i++)
			if (!parameters[i].getErasure().getQualifiedName().equals(parameterTypes[i]))
				return false;
		return true;
	}

	public String toString() {
		return descriptor;
	}
}
