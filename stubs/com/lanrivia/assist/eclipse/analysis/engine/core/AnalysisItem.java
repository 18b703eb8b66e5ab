/*
 * Stand-in for the analysis engine's AnalysisItem (the engine cannot be had): a rule, which gives
 * one analyzer per target.
 */
package com.lanrivia.assist.eclipse.analysis.engine.core;

public interface AnalysisItem {

	Analyzer createAnalyzer(AnalysisContext context);
}
