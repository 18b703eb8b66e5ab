/*
 * Stand-in for the analysis engine's AnalysisCanceledException (the engine cannot be had).
 */
package com.lanrivia.assist.eclipse.analysis.engine.core;

public class AnalysisCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AnalysisCanceledException(Throwable cause) {
		super(cause);
	}
}
