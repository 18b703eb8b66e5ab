/*
 * Stand-in for the maker's XML library (it cannot be had): a document that is not well formed.
 */
package com.lanrivia.jlib.xml;

public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}
}
