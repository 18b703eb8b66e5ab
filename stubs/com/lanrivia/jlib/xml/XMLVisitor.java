/*
 * Stand-in for the maker's XML library (it cannot be had): what a document accepts. The document is
 * visited first, then each element (its children only when visit returns true), then endVisit.
 */
package com.lanrivia.jlib.xml;

public abstract class XMLVisitor {

	public boolean visit(XMLDocument document) {
		return true;
	}

	public boolean visit(XMLElement element) {
		return true;
	}

	public void endVisit(XMLDocument document) {
	}
}
