/*
 * Stand-in for the analysis engine's BooleanStack (the engine cannot be had).
 */
package com.lanrivia.assist.eclipse.core.util;

import java.util.ArrayList;
import java.util.List;

public class BooleanStack {

	private final List<Boolean> values = new ArrayList<Boolean>();

	public void push(boolean value) {
		values.add(Boolean.valueOf(value));
	}

	public boolean pop() {
		return values.remove(values.size() - 1).booleanValue();
	}

	public boolean peek() {
		return values.get(values.size() - 1).booleanValue();
	}

	public int size() {
		return values.size();
	}
}
