/*
 * Stand-in for the engine indexer's MethodLocation (the indexer cannot be had): the method holding a
 * reference.
 */
package com.lanrivia.eclipse.analysis.indexer.locations.java;

import org.eclipse.jdt.core.IMethod;

import com.lanrivia.eclipse.analysis.indexer.locations.Location;

public class MethodLocation extends Location {

	private final IMethod method;

	public MethodLocation(IMethod method) {
		this.method = method;
	}

	public IMethod getMethod() {
		return method;
	}
}
