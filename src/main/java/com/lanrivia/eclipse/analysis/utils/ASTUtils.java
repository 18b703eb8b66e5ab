package com.lanrivia.eclipse.analysis.utils;

import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class ASTUtils 
{
	/**
	 * Only types declared in this compilation unit are found; otherwise null is returned.
	 */
	public static ITypeBinding resolveTypeBinding(CompilationUnit compilationUnit, String typeName)
	{
		AbstractTypeDeclaration type = ASTNodeUtilities.findTypeDeclaration(compilationUnit, typeName);
		if (type != null)
		{
			return type.resolveBinding();
		}
		
		return null;
	}

	/**
	 * Walk up the method binding hierarchy until we find the first occurrence of the method.
	 *
	 * @param method an <code>IMethodBinding</code> value
	 *
	 * @return an <code>ITypeBinding</code> value
	 */
	public static ITypeBinding findFirstDeclarator(IMethodBinding method)
	{
		// Returns the declaring class of the topmost method in the override chain, e.g. Object for
		// any toString override; null only when method is null.
		ITypeBinding type = null;

		while (method != null)
		{
			type = method.getDeclaringClass();
			method = ASTNodeUtilities.findOverriddenMethod(method);
		}

		return type;
	}
	
	public static IVariableBinding getVariableBinding(Assignment node)
	{
		return ASTNodeUtilities.getVariableBinding(node.getLeftHandSide());
	}

	/**
	 * Only a call that is directly the right side of an assignment or a declaration initializer
	 * gives a binding; a cast or parenthesized call gives null.
	 */
	public static IVariableBinding getAssignedVariableBinding(MethodInvocation node)
	{
		ASTNode parent = null; 
		if (node != null && (parent = node.getParent()) != null)
		{
			if (parent instanceof Assignment)
			{
				return getVariableBinding((Assignment) parent);
			}
			else if (parent instanceof VariableDeclarationFragment)
			{
				return ASTNodeUtilities.getVariableBinding(((VariableDeclarationFragment) parent).getName());
			}
		}
		return null;
	}
	
	public static boolean isMethod(MethodInvocation node, String typeName, String methodName)
	{
		// Null node or unresolved binding never matches.
		if (node ==  null) return false;
		
		IMethodBinding binding = node.resolveMethodBinding();
		if (binding == null) return false;
		
		return isMethod(binding, typeName, methodName);
	}
	
	/**
	 * Checks to see if the method denoted by the specified <code>IMethodBinding</code>
	 * is the same as the one described by the other parameters.
	 * </p>
	 * If the binding is <code>null</code> then the method can't be the one
	 * you are looking for so <code>false</code> is returned.
	 * </p>
	 * If the type name or method name is null, then only the corresponding remaining
	 * check is performed on the binding.</p>
	 *
	 * @param binding the binding of the method to check
	 * @param typeName the name of the type that first declares the method, or <code>null</code>
	 * @param methodName the name of the method, or <code>null</code>
	 * @param subtypes <code>true</code> - treats subtypes as if they and the supertype were the same
	 * @return <code>true</code> if the method matches the description
	 */
	public static boolean isMethod(IMethodBinding binding, String typeName, String methodName, boolean subtypes)
	{
		// With both names null nothing is checked, so the result is false rather than matching
		// every method.
		if (binding ==  null || (methodName == null && typeName == null)) return false;

		ITypeBinding declarator = findFirstDeclarator(binding);

		if (typeName != null && declarator == null) return false;

		String	name = binding.getName();

		// The type is tested against the first declarator, so an override in a subclass still
		// matches the type that first declared the method.
		if ( (methodName != null && typeName != null && methodName.equals(name) && isType(declarator, typeName, subtypes)) ||
			 (methodName != null && typeName == null && methodName.equals(name)) ||
			 (methodName == null && typeName != null && isType(declarator, typeName, subtypes)) )
		{
			return true;
		}
		return false;
	}

	private static boolean isType(ITypeBinding binding, String typeName, boolean subtypes)
	{
		if (subtypes)
		{
			return ITypeBindingUtilities.isTypeOrSubtype(binding, typeName);
		}
		else
		{
			return ITypeBindingUtilities.isType(binding, typeName);
		}
	}

	/**
	 * Q: Is the method denoted by the specified <code>IMethodBinding</code> equivalent
	 *    to the described method?
	 * A: Exactly the same as
	 *        isMethod(IMethodBinding binding, String typeName, String methodName, false)
	 *    See that method for an explanation.
	 */
	public static boolean isMethod(IMethodBinding binding, String typeName, String methodName)
	{
		return isMethod(binding, typeName, methodName, false);
	}
	
	// Checks whether the node is inside a session or entity bean
	public static boolean isNodeInEjbBeanMethod(ASTNode node)
	{
		if (node ==  null) return false;
		
		ITypeBinding type = ASTNodeUtilities.getEnclosingTypeBinding(node);
		if (type == null) return false;
		
		if ( ITypeBindingUtilities.isTypeOrSubtype(type, "javax.ejb.SessionBean") ||
		   ITypeBindingUtilities.isTypeOrSubtype(type, "javax.ejb.EntityBean") )
		{
			return true;
		}
		
		return false;
	}

	public static boolean isNodeInServletMethod(ASTNode node)
	{
		if (node ==  null) return false;
		
		ITypeBinding type = ASTNodeUtilities.getEnclosingTypeBinding(node);
		if (type == null) return false;
		
		if ( ITypeBindingUtilities.isTypeOrSubtype(type, "javax.servlet.Servlet"))
		{
			return true;
		}
		
		return false;
	}			
	
	/**
	 * Computes the signature for a method.
	 * 
	 * @param binding	the IMethodBinding representing the method to compute the signature for
	 * @return			the signature for the method represented by the IMethodBinding 
	 */
	public static String computeJDTSignature(IMethodBinding binding)
	{
		// Uses resolved, dot-separated forms, e.g. int m(String) gives "(Ljava.lang.String;)I".
		String returnType = Signature.createTypeSignature(binding.getReturnType().getQualifiedName(), true);

		ITypeBinding[] paramTypes = binding.getParameterTypes();
		String[] parameterTypes = new String[paramTypes.length];

		for (int i = 0; i < paramTypes.length; i++)
		{
			parameterTypes[i] = Signature.createTypeSignature(paramTypes[i].getQualifiedName(), true);
		}
		
		return Signature.createMethodSignature(parameterTypes, returnType);
	}
	
	/**
	 * Determine if this node and it's lineage are of a specific type.
	 * 
	 * @param node				the node to start from 
	 * @param parents			an array of strings defining the path from this node to the root
	 * @return					true if the node and it's lineage follow the specified path, false if otherwise.
	 */
	public static boolean checkPathToRoot(XMLNode node, String[] parents)
	{
		// parents[0] must match the node itself, parents[1] its parent and so on; once the chain
		// leaves XML elements, remaining entries must be null. Ancestors beyond the array are not
		// checked.
		for (int i = 0; i < parents.length; i++)
		{
			if (node != null && node instanceof XMLElement)
			{
				// A null entry never matches an element, since equals(null) is false.
				if (!((XMLElement)node).getTagName().equals(parents[i]))
					return false;
					
				node = node.getParent();
			}
			else
			{
				if (parents[i] != null)
					return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Resolve the <code>IType</code> for the specified <code>ITypeBinding</code>
	 * 
	 * If the ITypeBinding corresponds to an anonymous inner type, then this method will return the enclosing named
	 * type.
	 * 
	 * @param iCU				the compilation unit whose project is searched for the type
	 * @param typeBinding		an ITypeBinding
	 * @return an IType			corresponding to the passed iCU and ITypeBinding
	 */
	public static IType computeITypeFromITypeBinding(ICompilationUnit iCU, ITypeBinding typeBinding)
	{
		ITypeBinding declaringITypeBinding = typeBinding;
		// Anonymous types have no name to look up, so climb to the nearest named declaring type;
		// typeBinding must not be null.
		while (declaringITypeBinding.isAnonymous()) {
			declaringITypeBinding = declaringITypeBinding.getDeclaringClass();
		}

		IJavaElement javaElement = declaringITypeBinding.getJavaElement();
		if (javaElement instanceof IType) return (IType) javaElement;

		// The binding has no IType element; look the type up by name in the project.
		String fullyQualifiedName = declaringITypeBinding.getQualifiedName();
		IType iCUsEnclosingType;
		try {
			// Returns null both when the type is not found and on JavaModelException.
			iCUsEnclosingType = iCU.getJavaProject().findType(fullyQualifiedName);
		}
		catch (JavaModelException e) {
			Logger.log("[computeITypeFromITypeBinding] JavaModelException caught when trying to get the IType with qualified name \"" + fullyQualifiedName + "\":" + e.toString());
			iCUsEnclosingType = null;
		}
		return iCUsEnclosingType;
	}
}
