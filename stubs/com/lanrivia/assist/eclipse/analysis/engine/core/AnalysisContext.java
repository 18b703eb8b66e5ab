/*
 * Stand-in for the analysis engine's AnalysisContext (the engine cannot be had).
 */
package com.lanrivia.assist.eclipse.analysis.engine.core;

public interface AnalysisContext {

	AnalysisTarget getCurrentTarget();
}
