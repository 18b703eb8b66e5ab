/*
 * Stand-in for the analysis engine's JDTAnalyzer (the engine cannot be had): visits a Java project,
 * its source folders and their packages.
 */
package com.lanrivia.assist.eclipse.analysis.engine.jdt;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.debug.Logger;

public class JDTAnalyzer implements Analyzer {

	private final AnalysisContext context;
	public JDTAnalyzer(AnalysisContext context, AnalysisItem item) {
		this.context = context;
	}

	public AnalysisContext getContext() {
		return context;
	}

	public void beAcceptedBy(IJavaProject project) {
		if (!visit(project))
			return;
		try {
			for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
				if (root.getKind() != IPackageFragmentRoot.K_SOURCE || !visit(root))
					continue;
				for (IJavaElement child : root.getChildren())
					visit((IPackageFragment) child);
			}
		} catch (JavaModelException e) {
			Logger.log(e);
		}
	}

	public boolean visit(IJavaProject project) {
		return true;
	}

	public boolean visit(IPackageFragmentRoot root) {
		return true;
	}

	public boolean visit(IPackageFragment fragment) {
		return true;
	}
}
