/*
 * Stand-in for the engine indexer's TypeLocation (the indexer cannot be had): a type found by a
 * look-up, or the type holding a reference outside any method.
 */
package com.lanrivia.eclipse.analysis.indexer.locations.java;

import org.eclipse.jdt.core.IType;

import com.lanrivia.eclipse.analysis.indexer.locations.Location;

public class TypeLocation extends Location {

	private final IType type;

	public TypeLocation(IType type) {
		this.type = type;
	}

	public IType getType() {
		return type;
	}
}
