/*
 * Stand-in for the maker's XML library (it cannot be had): an element, its attributes and its
 * children in document order. Its source position is the offset just after its '<'.
 */
package com.lanrivia.jlib.xml;

import java.util.ArrayList;
import java.util.List;

public class XMLElement extends XMLNode {

	private final String tagName;
	private final List<XMLAttribute> attributes = new ArrayList<XMLAttribute>();
	private final List<XMLNode> children = new ArrayList<XMLNode>();
	private String source;

	XMLElement(XMLElement parent, int sourcePosition, String tagName) {
		super(parent, sourcePosition);
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	/** The opening tag as it stands in the file, from '<' to '>'. */
	public String getSource() {
		return source;
	}

	void setSource(String source) {
		this.source = source;
	}

	/** The attribute's value, or null when the element has no such attribute. */
	public String getValue(String key) {
		for (XMLAttribute attribute : attributes)
			if (attribute.getKey().equals(key))
				return attribute.getValue();
		return null;
	}

	public XMLAttribute[] getAttributes() {
		return attributes.toArray(new XMLAttribute[attributes.size()]);
	}

	void addAttribute(XMLAttribute attribute) {
		attributes.add(attribute);
	}

	public XMLNode[] getChildren() {
		return children.toArray(new XMLNode[children.size()]);
	}

	void addChild(XMLNode child) {
		children.add(child);
	}

	/** The first child element with this tag name, or null. */
	public XMLElement getChildNamed(String name) {
		for (XMLNode child : children)
			if (child instanceof XMLElement && ((XMLElement) child).getTagName().equals(name))
				return (XMLElement) child;
		return null;
	}

	void accept(XMLVisitor visitor) {
		if (visitor.visit(this))
			for (XMLNode child : children)
				if (child instanceof XMLElement)
					((XMLElement) child).accept(visitor);
	}
}
