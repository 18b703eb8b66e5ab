/*
 * Stand-in for the analysis engine's TypeHierarchyCache (the engine cannot be had): keeps each
 * type's hierarchy, computed by the real Java model over the project.
 */
package com.lanrivia.assist.eclipse.analysis.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;

public class TypeHierarchyCache {

	private final Map<IType, ITypeHierarchy> hierarchies = new HashMap<IType, ITypeHierarchy>();

	public ITypeHierarchy getTypeHierarchy(IType type, IJavaProject project) {
		ITypeHierarchy hierarchy = hierarchies.get(type);
		if (hierarchy == null) {
			try {
				hierarchy = type.newTypeHierarchy(project, null);
			} catch (JavaModelException e) {
				throw new IllegalStateException(e);
			}
			hierarchies.put(type, hierarchy);
		}
		return hierarchy;
	}
}
