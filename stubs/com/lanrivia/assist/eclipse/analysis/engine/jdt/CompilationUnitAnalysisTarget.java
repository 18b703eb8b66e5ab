/*
 * Stand-in for the analysis engine's Java target (the engine cannot be had): a .java file of the
 * project, with its compilation unit parsed once, bindings resolved.
 */
package com.lanrivia.assist.eclipse.analysis.engine.jdt;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.CompilationUnit;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.util.ASTParsingUtilities;

public class CompilationUnitAnalysisTarget implements AnalysisTarget {

	private final ICompilationUnit unit;
	private CompilationUnit ast;

	public CompilationUnitAnalysisTarget(ICompilationUnit unit) {
		this.unit = unit;
	}

	public String getName() {
		return unit.getPath().toString();
	}

	public IResource getResource() {
		return unit.getResource();
	}

	public ICompilationUnit getCompilationUnit() {
		return unit;
	}

	public CompilationUnit getAST() {
		if (ast == null)
			ast = ASTParsingUtilities.parse(unit);
		return ast;
	}
}
