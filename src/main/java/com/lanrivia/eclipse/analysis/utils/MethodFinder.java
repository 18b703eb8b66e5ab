package com.lanrivia.eclipse.analysis.utils;

import com.lanrivia.eclipse.debug.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

/**
 * Finds IMethod instances for the given class and method signature, if available through an IProject in
 * the current workspace.
 */
public class MethodFinder
{
	/**
	 * The first accessible Java project holding the type wins, in workspace order; a CoreException
	 * from any project ends the whole search.
	 */
	public static IType findType(String classSignature)
	{
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject[] projects = workspace.getRoot().getProjects();
		try
		{
			for (int i = 0; i < projects.length; i++)
			{
				IProject project = projects[i];
				if (project.isAccessible() && project.hasNature(JavaCore.NATURE_ID))
				{
					IJavaProject javaProject = JavaCore.create(project);
					IType type = javaProject.findType(classSignature);
					if (type != null)
					{
						return type;
					}
				}
			}
		} catch (CoreException exception) {
			Logger.log("Could not find type " + classSignature, exception);
		}
		return null;
	}

	/**
	 * Finds the specified IMethod in the Java projects of the workspace, if possible. 
	 * 
	 * @param classSignature the fully qualified class name, ie "java.lang.Object"
	 * @param methodName the simple name of the method, ie "<clinit>"
	 * @param methodSignature the signature of the method, ie "()V"
	 * @return an IMethod for the specified method, or null if no matching method is found in the workspace
	 */
	public static IMethod findMethod(String classSignature, String methodName, String methodSignature)
	{
		try
		{
			// Nested types use '$' in signatures but '.' for findType, e.g. "Lcom/x/Outer$Inner;"
			// becomes "com.x.Outer.Inner".
			IType iType = findType(formatClassSignature(classSignature).replace('$','.'));
			if (iType == null)
			{
				return null;
			}
			
			IMethod[] iMethods = iType.getMethods();
			// Constructor element names are the simple type name, so constructors are matched by
			// signature alone.
			boolean findConstructor = methodName.equals("<init>") || methodName.equals("<clinit>");
			for (int j = 0; j < iMethods.length; j++)
			{
				IMethod iMethod = iMethods[j];
				if (findConstructor && iMethod.isConstructor())
				{
					if (fits(iMethod, methodSignature))
					{
						return iMethod;
					}
					// A constructor that does not fit is skipped without the name check below.
					continue;
				}
				if (!findConstructor && iMethod.getElementName().equals(methodName))
				{
					if (fits(iMethod, methodSignature))
					{
						return iMethod;
					}
				}
			}
			return null;
		}
		catch (CoreException exception)
		{
			Logger.log("Could not find method " + methodSignature + " in class " + classSignature, exception);
		}
		return null;
	}
	
	/**
	 * An exact match wins; otherwise only argument types are compared, so signatures that differ
	 * only in return type still fit.
	 */
	private static boolean fits(IMethod iMethod, String methodSignature) throws CoreException
	{
		String eclipseSignature = iMethod.getSignature();
		if (eclipseSignature.equals(methodSignature))
		{
			return true;
		}
		Type[] eclipseTypes = Type.getArgumentTypes(eclipseSignature);
		Type[] searchedTypes = Type.getArgumentTypes(methodSignature);
		if (eclipseTypes.length == searchedTypes.length)
		{
			for (int i = 0; i < searchedTypes.length; i++)
			{
				Type ecl = eclipseTypes[i];
				Type searched = searchedTypes[i];
				if (ecl.equals(searched))
				{
					continue;
				}
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Converts a class signature such as "Ljava/lang/Object;" or "java/lang/Object" to a
	 * dot-separated class name such as "java.lang.Object".
	 * 
	 * @param classSignature the class signature to convert
	 * @return the class name with "/" replaced by "." and any leading "L" and trailing ";" removed
	 */
	public static String formatClassSignature(String classSignature)
	{
		// Length above 2 keeps "L;" unchanged; a name starting with L but lacking ';' only has
		// slashes replaced.
		if (classSignature.length() > 2 && classSignature.charAt(0) == 'L' && classSignature.charAt(classSignature.length() - 1) == ';')
		{
			// Strip the leading "L" and the trailing ";"
			return classSignature.substring(1, classSignature.length() - 1).replace('/', '.');
		}
		return classSignature.replace('/', '.');
	}
}
