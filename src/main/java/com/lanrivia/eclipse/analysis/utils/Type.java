package com.lanrivia.eclipse.analysis.utils;

import org.eclipse.jdt.core.Signature;

/**
 * A type named in a method signature. Two types are equal when they name the same type in any of the
 * spellings a signature may use: resolved with dots or slashes ("Ljava.lang.String;",
 * "Ljava/lang/String;") or unresolved, as in source methods ("QString;"). So the simple name and the
 * array depth are compared; type arguments are left out.
 */
public class Type
{
	private final String simpleName;
	private final int dimensions;

	private Type(String signature)
	{
		String erasure = Signature.getTypeErasure(signature);
		// Counted on the erasure, so "[[Ljava.util.List<QString;>;" gives 2.
		dimensions = Signature.getArrayCount(erasure);
		String name = Signature.getSignatureSimpleName(Signature.getElementType(erasure));
		// Cuts after the last '.' or '$': "java.lang.String" gives "String" and "Outer$Inner"
		// gives "Inner", so same-named types in different packages are equal.
		simpleName = name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
	}

	/**
	 * @param methodDescriptor a method signature, e.g. "(Ljava/lang/String;I)V" or "(QString;I)V"
	 * @return the types of its parameters
	 */
	public static Type[] getArgumentTypes(String methodDescriptor)
	{
		// Slashes become dots so that Signature reads binary descriptors like the dotted form.
		String[] parameters = Signature.getParameterTypes(methodDescriptor.replace('/', '.'));
		Type[] types = new Type[parameters.length];
		for (int i = 0; i < parameters.length; i++)
		{
			types[i] = new Type(parameters[i]);
		}
		return types;
	}

	public boolean equals(Object other)
	{
		return other instanceof Type && ((Type)other).simpleName.equals(simpleName) && ((Type)other).dimensions == dimensions;
	}

	public int hashCode()
	{
		// Built from the same two fields as equals, so equal types hash alike.
		return simpleName.hashCode() * 31 + dimensions;
	}
}
