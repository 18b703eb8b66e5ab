/*
 * Stand-in for the analysis engine's CharacterRange (the engine cannot be had): a range of source
 * offsets, end exclusive.
 */
package com.lanrivia.assist.eclipse.analysis.audit.util;

public class CharacterRange {

	private final int startIndex;
	private final int endIndex;

	public CharacterRange(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public boolean isEmpty() {
		return endIndex <= startIndex;
	}
}
