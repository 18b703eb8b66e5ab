/*
 * Stand-in for the analysis engine's AnalysisTarget (the engine cannot be had): one file of the
 * project under analysis.
 */
package com.lanrivia.assist.eclipse.analysis.engine.core;

import org.eclipse.core.resources.IResource;

public interface AnalysisTarget {

	/** The file's workspace path, e.g. /project/dir/file.xml. */
	String getName();

	IResource getResource();
}
