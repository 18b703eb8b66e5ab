/*
 * Stand-in for the maker's XML library (it cannot be had): a small parser that keeps the source
 * offsets of elements, attributes and text, as the rules compute violation ranges from them.
 */
package com.lanrivia.jlib.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class XMLDocument {

	private static final List<String> ENTITIES = Arrays.asList("lt", "gt", "amp", "quot", "apos"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private final String text;
	private int pos;
	private String headerString;
	private XMLElement primaryElement;

	private XMLDocument(String text) throws XMLException {
		this.text = text;
		parse();
	}

	/** Reads a UTF-8 file. */
	public static XMLDocument fromFile(File file) throws IOException, XMLException {
		return new XMLDocument(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** The text before the root element: the XML declaration, comments and the DOCTYPE. */
	public String getHeaderString() {
		return headerString;
	}

	public XMLElement getPrimaryElement() {
		return primaryElement;
	}

	/** The root element when it has this tag name, else null. */
	public XMLElement getChildNamed(String name) {
		return primaryElement.getTagName().equals(name) ? primaryElement : null;
	}

	public void accept(XMLVisitor visitor) {
		if (visitor.visit(this))
			primaryElement.accept(visitor);
		visitor.endVisit(this);
	}

	private void parse() throws XMLException {
		if (text.startsWith("\uFEFF")) //$NON-NLS-1$
			pos = 1;
		while (true) {
			skipWhitespace();
			if (text.startsWith("<?", pos)) //$NON-NLS-1$
				skipPast("?>"); //$NON-NLS-1$
			else if (text.startsWith("<!--", pos)) //$NON-NLS-1$
				skipPast("-->"); //$NON-NLS-1$
			else if (text.startsWith("<!DOCTYPE", pos)) //$NON-NLS-1$
				skipDoctype();
			else
				break;
		}
		headerString = text.substring(0, pos);
		if (!text.startsWith("<", pos)) //$NON-NLS-1$
			throw error("root element expected"); //$NON-NLS-1$
		primaryElement = parseElement(null);
	}

	private XMLElement parseElement(XMLElement parent) throws XMLException {
		int start = pos++;
		XMLElement element = new XMLElement(parent, pos, readName());
		while (true) {
			skipWhitespace();
			if (text.startsWith("/>", pos)) { //$NON-NLS-1$
				pos += 2;
				element.setSource(text.substring(start, pos));
				return element;
			}
			if (text.startsWith(">", pos)) //$NON-NLS-1$
				break;
			String key = readName();
			skipWhitespace();
			expect("="); //$NON-NLS-1$
			skipWhitespace();
			int quotePosition = pos;
			char quote = pos < text.length() ? text.charAt(pos) : 0;
			if (quote != '"' && quote != '\'')
				throw error("quoted attribute value expected"); //$NON-NLS-1$
			int end = text.indexOf(quote, pos + 1);
			if (end < 0)
				throw error("unterminated attribute value"); //$NON-NLS-1$
			element.addAttribute(new XMLAttribute(key, decode(text.substring(pos + 1, end)), quotePosition));
			pos = end + 1;
		}
		pos++;
		element.setSource(text.substring(start, pos));
		while (true) {
			if (pos >= text.length())
				throw error("end tag of " + element.getTagName() + " expected"); //$NON-NLS-1$ //$NON-NLS-2$
			if (text.startsWith("</", pos)) { //$NON-NLS-1$
				pos += 2;
				if (!readName().equals(element.getTagName()))
					throw error("end tag of " + element.getTagName() + " expected"); //$NON-NLS-1$ //$NON-NLS-2$
				skipWhitespace();
				expect(">"); //$NON-NLS-1$
				return element;
			}
			if (text.startsWith("<!--", pos)) //$NON-NLS-1$
				skipPast("-->"); //$NON-NLS-1$
			else if (text.startsWith("<?", pos)) //$NON-NLS-1$
				skipPast("?>"); //$NON-NLS-1$
			else if (text.startsWith("<![CDATA[", pos)) { //$NON-NLS-1$
				int start2 = pos;
				skipPast("]]>"); //$NON-NLS-1$
				element.addChild(new XMLCharData(element, start2, text.substring(start2, pos), text.substring(start2 + 9, pos - 3)));
			} else if (text.startsWith("<", pos)) //$NON-NLS-1$
				element.addChild(parseElement(element));
			else {
				int end = text.indexOf('<', pos);
				if (end < 0)
					end = text.length();
				String source = text.substring(pos, end);
				if (source.trim().length() > 0)
					element.addChild(new XMLCharData(element, pos, source, decode(source)));
				pos = end;
			}
		}
	}

	private String readName() throws XMLException {
		int start = pos;
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "/>=".indexOf(text.charAt(pos)) < 0) //$NON-NLS-1$
			pos++;
		if (pos == start)
			throw error("name expected"); //$NON-NLS-1$
		return text.substring(start, pos);
	}

	private void skipDoctype() throws XMLException {
		int depth = 0;
		for (; pos < text.length(); pos++) {
			char c = text.charAt(pos);
			if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			else if (c == '>' && depth == 0) {
				pos++;
				return;
			}
		}
		throw error("unterminated DOCTYPE"); //$NON-NLS-1$
	}

	private void skipWhitespace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private void skipPast(String end) throws XMLException {
		int found = text.indexOf(end, pos);
		if (found < 0)
			throw error(end + " expected"); //$NON-NLS-1$
		pos = found + end.length();
	}

	private void expect(String expected) throws XMLException {
		if (!text.startsWith(expected, pos))
			throw error(expected + " expected"); //$NON-NLS-1$
		pos += expected.length();
	}

	private XMLException error(String message) {
		return new XMLException(message + " at offset " + pos); //$NON-NLS-1$
	}

	private static String decode(String raw) {
		StringBuilder decoded = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			int end = raw.charAt(i) == '&' ? raw.indexOf(';', i) : -1;
			String entity = end < 0 ? "" : raw.substring(i + 1, end); //$NON-NLS-1$
			int known = ENTITIES.indexOf(entity);
			if (known >= 0)
				decoded.append("<>&\"'".charAt(known)); //$NON-NLS-1$
			else if (entity.matches("#[0-9]+|#x[0-9a-fA-F]+")) //$NON-NLS-1$
				decoded.appendCodePoint(entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1))); //$NON-NLS-1$
			else {
				decoded.append(raw.charAt(i));
				continue;
			}
			i = end;
		}
		return decoded.toString();
	}
}
