package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Ivy settings files.
 */
public class IvyConfigurationUtil {

	/**
	 * Lists the URLs that the resolvers of an Ivy settings file fetch from: an ibiblio
	 * resolver's root, a url resolver's ivy and artifact patterns.
	 * @param settingsFile an ivysettings (or older ivyconf) file
	 * @return the URLs as Strings, or null when the file cannot be read
	 */
	public static List listResolverURLs(File settingsFile) {
		XMLElement root;
		try {
			root = XMLDocument.fromFile(settingsFile).getPrimaryElement();
		} catch (Exception e) {
			return null;
		}
		List urls = new ArrayList();
		XMLElement resolvers = root.getChildNamed("resolvers"); //$NON-NLS-1$
		if (resolvers != null)
			addResolverURLs(resolvers, urls);
		return urls;
	}

	/** Adds the URLs of the resolvers below the element, chains included. */
	private static void addResolverURLs(XMLElement element, List urls) {
		XMLNode[] children = element.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (!(children[i] instanceof XMLElement))
				continue;
			XMLElement child = (XMLElement) children[i];
			String tag = child.getTagName();
			if ("ibiblio".equals(tag) && child.getValue("root") != null) //$NON-NLS-1$ //$NON-NLS-2$
				urls.add(child.getValue("root")); //$NON-NLS-1$
			else if (("ivy".equals(tag) || "artifact".equals(tag)) && "url".equals(element.getTagName()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& child.getValue("pattern") != null) //$NON-NLS-1$
				urls.add(child.getValue("pattern")); //$NON-NLS-1$
			addResolverURLs(child, urls);
		}
	}
}
