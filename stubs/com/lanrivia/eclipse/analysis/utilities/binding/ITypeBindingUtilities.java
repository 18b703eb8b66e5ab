/*
 * Stand-in for the analysis library's ITypeBindingUtilities (it cannot be had): type tests on JDT
 * bindings. A type is named by its qualified name (the erasure for generic types) or its binary name
 * (e.g. "[B" for byte[]).
 */
package com.lanrivia.eclipse.analysis.utilities.binding;

import org.eclipse.jdt.core.dom.ITypeBinding;

public class ITypeBindingUtilities {

	public static boolean isType(ITypeBinding type, String typeName) {
		if (type == null || typeName == null)
			return false;
		ITypeBinding erasure = type.getErasure();
		return typeName.equals(erasure.getQualifiedName()) || typeName.equals(erasure.getBinaryName());
	}

	/** True when the type is the named type or extends or implements it, directly or not. */
	public static boolean isTypeOrSubtype(ITypeBinding type, String typeName) {
		if (type == null)
			return false;
		if (isType(type, typeName) || isTypeOrSubtype(type.getSuperclass(), typeName))
			return true;
		for (ITypeBinding inter : type.getInterfaces())
			if (isTypeOrSubtype(inter, typeName))
				return true;
		return false;
	}

	public static boolean isTypeOrSubtype(ITypeBinding type, String packageName, String simpleName) {
		return isTypeOrSubtype(type, packageName + "." + simpleName); //$NON-NLS-1$
	}

	public static boolean isTypeOrSubtype(ITypeBinding type, ITypeBinding supertype) {
		return supertype != null && isTypeOrSubtype(type, supertype.getErasure().getQualifiedName());
	}

	/** True when the type extends or implements the named type, but is not that type. */
	public static boolean isSubtype(ITypeBinding type, String typeName) {
		return !isType(type, typeName) && isTypeOrSubtype(type, typeName);
	}

	public static boolean isBoolean(ITypeBinding type) {
		return isType(type, "boolean"); //$NON-NLS-1$
	}

	public static boolean isLong(ITypeBinding type) {
		return isType(type, "long"); //$NON-NLS-1$
	}

	public static boolean isDouble(ITypeBinding type) {
		return isType(type, "double"); //$NON-NLS-1$
	}
}
