package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Ivy settings files.
 */
public class IvyConfigurationUtil {

	/**
	 * Group 1 is the text between "${" and the first "}"; "${}" also matches, with an empty name.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$

	/**
	 * Lists the URLs that the resolvers of an Ivy settings file fetch from: an ibiblio
	 * resolver's root, a url resolver's ivy and artifact patterns, with each ${name} of a property
	 * the file defines replaced by its value.
	 * @param settingsFile an ivysettings (or older ivyconf) file
	 * @return the URLs as Strings, or null when the file cannot be read
	 */
	public static List listResolverURLs(File settingsFile) {
		XMLElement root;
		try {
			root = XMLDocument.fromFile(settingsFile).getPrimaryElement();
		} catch (Exception e) {
			// Null means the file could not be read, unlike an empty list, which means no resolver
			// URL was found.
			return null;
		}
		List urls = new ArrayList();
		Map properties = new HashMap();
		XMLNode[] children = root.getChildren();
		// Properties are taken in document order, and each value is substituted with those defined
		// above it, so a property may use an earlier one but not a later one.
		for (int i = 0; i < children.length; i++) {
			XMLElement property = children[i] instanceof XMLElement ? (XMLElement) children[i] : null;
			// Only direct children of the root count, and a property without a value attribute is
			// ignored.
			if (property != null && "property".equals(property.getTagName()) && property.getValue("value") != null) //$NON-NLS-1$ //$NON-NLS-2$
				properties.put(property.getValue("name"), substitute(property.getValue("value"), properties)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		XMLElement resolvers = root.getChildNamed("resolvers"); //$NON-NLS-1$
		if (resolvers != null)
			addResolverURLs(resolvers, urls, properties);
		return urls;
	}

	/** Adds the URLs of the resolvers below the element, chains included. */
	private static void addResolverURLs(XMLElement element, List urls, Map properties) {
		XMLNode[] children = element.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (!(children[i] instanceof XMLElement))
				continue;
			XMLElement child = (XMLElement) children[i];
			String tag = child.getTagName();
			// An ibiblio root counts wherever the element sits below resolvers.
			if ("ibiblio".equals(tag) && child.getValue("root") != null) //$NON-NLS-1$ //$NON-NLS-2$
				urls.add(substitute(child.getValue("root"), properties)); //$NON-NLS-1$
			else if (("ivy".equals(tag) || "artifact".equals(tag)) && "url".equals(element.getTagName()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& child.getValue("pattern") != null) //$NON-NLS-1$
				urls.add(substitute(child.getValue("pattern"), properties)); //$NON-NLS-1$
			// Recursing into every child reaches resolvers nested in chains at any depth.
			addResolverURLs(child, urls, properties);
		}
	}

	/** Replaces each ${name} of a known property by its value, as Ivy does; an unknown one is kept. */
	private static String substitute(String text, Map properties) {
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = (String) properties.get(matcher.group(1));
			// quoteReplacement keeps a '$' or '\' in the value literal; an unknown name puts back
			// the whole "${name}".
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
