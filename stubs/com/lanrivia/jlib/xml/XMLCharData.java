/*
 * Stand-in for the maker's XML library (it cannot be had): a run of text (or a CDATA section)
 * inside an element.
 */
package com.lanrivia.jlib.xml;

public class XMLCharData extends XMLNode {

	private final String source;
	private final String data;

	XMLCharData(XMLElement parent, int sourcePosition, String source, String data) {
		super(parent, sourcePosition);
		this.source = source;
		this.data = data;
	}

	/** The text as it stands in the file. */
	public String getSource() {
		return source;
	}

	/** The text with its references and CDATA markup resolved. */
	public String getData() {
		return data;
	}
}
