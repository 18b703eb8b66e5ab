/*
 * Stand-in for the engine indexer's JavaIndexerResult (the indexer cannot be had): the locations a
 * look-up found.
 */
package com.lanrivia.eclipse.analysis.indexer.extensions.java;

import com.lanrivia.eclipse.analysis.indexer.locations.Location;

public class JavaIndexerResult {

	private final Location[] result;

	public JavaIndexerResult(Location[] result) {
		this.result = result;
	}

	public Location[] getResult() {
		return result;
	}
}
