/*
 * Stand-in for the analysis library's StringUtilities (it cannot be had).
 */
package com.lanrivia.eclipse.analysis.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtilities {

	/** Matches text against a pattern in which '*' stands for any run of characters and '?' for one. */
	public static boolean matches(String pattern, String text) {
		StringBuilder regex = new StringBuilder();
		for (String literal : pattern.split("((?<=[*?])|(?=[*?]))")) //$NON-NLS-1$
			regex.append(literal.equals("*") ? ".*" : literal.equals("?") ? "." : Pattern.quote(literal)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return text != null && Pattern.matches(regex.toString(), text);
	}

	/** The pieces between separators, each trimmed when trim is set; an empty string has none. */
	public static String[] splitString(String text, String separator, boolean trim) {
		List<String> pieces = new ArrayList<String>();
		if (text != null && text.length() > 0) {
			int start = 0;
			for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + separator.length())
				pieces.add(text.substring(start, end));
			pieces.add(text.substring(start));
		}
		String[] result = pieces.toArray(new String[pieces.size()]);
		if (trim)
			for (int i = 0; i < result.length; i++)
				result[i] = result[i].trim();
		return result;
	}
}
