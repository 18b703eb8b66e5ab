/*
 * Stand-in for the maker's XML library (it cannot be had): a node of a parsed document, with its
 * offset in the source text.
 */
package com.lanrivia.jlib.xml;

public abstract class XMLNode {

	private final XMLElement parent;
	private final int sourcePosition;

	XMLNode(XMLElement parent, int sourcePosition) {
		this.parent = parent;
		this.sourcePosition = sourcePosition;
	}

	/** The enclosing element; null for the root element. */
	public XMLNode getParent() {
		return parent;
	}

	public int getSourcePosition() {
		return sourcePosition;
	}
}
