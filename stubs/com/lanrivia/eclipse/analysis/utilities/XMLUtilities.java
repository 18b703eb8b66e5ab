/*
 * Stand-in for the analysis library's XMLUtilities (it cannot be had).
 */
package com.lanrivia.eclipse.analysis.utilities;

public class XMLUtilities {

	/** The text with '&', '<' and '>' written as entities, so it can stand as XML character data. */
	public static String encodeData(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
