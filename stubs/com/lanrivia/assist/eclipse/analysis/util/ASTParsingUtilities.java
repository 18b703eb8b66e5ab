/*
 * Stand-in for the analysis engine's ASTParsingUtilities (the engine cannot be had): parses a source
 * or binary type root with the real JDT parser, bindings resolved.
 */
package com.lanrivia.assist.eclipse.analysis.util;

import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class ASTParsingUtilities {

	public static CompilationUnit parse(ICompilationUnit unit) {
		return parse((ITypeRoot) unit);
	}

	/** A class file without source attached gives null. */
	public static CompilationUnit parse(IClassFile classFile) {
		return parse((ITypeRoot) classFile);
	}

	private static CompilationUnit parse(ITypeRoot root) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(root);
		parser.setResolveBindings(true);
		try {
			return (CompilationUnit) parser.createAST(null);
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
