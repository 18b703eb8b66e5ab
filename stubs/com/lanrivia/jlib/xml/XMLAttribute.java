/*
 * Stand-in for the maker's XML library (it cannot be had): an attribute of an element.
 */
package com.lanrivia.jlib.xml;

public class XMLAttribute {

	private final String key;
	private final String value;
	private final int valueSourcePosition;

	XMLAttribute(String key, String value, int valueSourcePosition) {
		this.key = key;
		this.value = value;
		this.valueSourcePosition = valueSourcePosition;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** The offset of the value's opening quote. */
	public int getValueSourcePosition() {
		return valueSourcePosition;
	}
}
