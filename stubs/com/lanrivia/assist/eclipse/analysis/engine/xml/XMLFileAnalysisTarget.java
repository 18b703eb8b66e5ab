/*
 * Stand-in for the analysis engine's XML target (the engine cannot be had): an .xml or .xmi file of
 * the project.
 */
package com.lanrivia.assist.eclipse.analysis.engine.xml;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;

public class XMLFileAnalysisTarget implements AnalysisTarget {

	private final IFile file;

	public XMLFileAnalysisTarget(IFile file) {
		this.file = file;
	}

	public String getName() {
		return file.getFullPath().toString();
	}

	public IResource getResource() {
		return file;
	}
}
