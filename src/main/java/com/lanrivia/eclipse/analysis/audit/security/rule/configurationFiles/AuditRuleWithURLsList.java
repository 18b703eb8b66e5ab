package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditRule;
import com.lanrivia.eclipse.analysis.utilities.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Abstract audit rule that analyzes configuration files like Ivy settings, Maven pom and so on,
 * keeping a list of permitted URLs in the preferences.
 */
public abstract class AuditRuleWithURLsList extends XMLFileAuditRule {

	/** An empty set of URLs */
	protected static final URL[] EMPTY_URL_LIST = new URL[0];

    /** The URL list portion of the preference key */
	private static final String URL_LIST = ".urlList"; //$NON-NLS-1$

    /** The cached URL list */
	private URL[] urlList;

    /**
     * Returns the URLs stored in the preferences, loading them on first use.
     * @return URL[] The stored URLs.
     */
	public URL[] getURLs() {
		// The list is read from the preference store once and cached; later changes made only
		// through setURLs keep the cache in step.
		if (urlList == null) {
			String preferenceName = getPreferenceIdentifier() + URL_LIST;
			// Registering the default each time lets subclasses supply their own starting list
			// while a stored value still wins.
			getPreferenceStore().setDefault(preferenceName, toString(getDefaultURLs()));
			String value = getPreferenceStore().getString(preferenceName);
			// An empty stored value means no URLs, not a list with one blank entry.
			if (value.length() != 0) {
				String[] info = StringUtilities.splitString(value, "\n", true); //$NON-NLS-1$
				urlList = new URL[info.length];
				for (int i=0; i<info.length; i++) {
					try {
						urlList[i] = new URL(info[i]);
					} catch (MalformedURLException e) {
						// One bad stored entry makes the whole lookup fail instead of being
						// skipped.
						throw new RuntimeException("Malformed URL stored.",e);
					}
				}
			} else
				urlList = EMPTY_URL_LIST;
		}
		return urlList;
	}

    /**
     * Returns the default URLs.
     * @return URL[] The default URLs.
     */
	public URL[] getDefaultURLs() {
		return EMPTY_URL_LIST;
	}

    /**
     * Adds the supplied URL to the stored URLs.
     */
	public void addURL(final String signature) {
        // Copies the current list into an array one element longer, so the stored array is not
        // changed in place.
        final URL[] current = getURLs();
        final int count = current.length;
		final URL[] newUrlList = new URL[count + 1];
       	System.arraycopy(current, 0, newUrlList, 0, count);
		try {
			// Adding the same URL twice stores it twice; no duplicate check is made.
			newUrlList[count] = new URL(signature);
			// URL is not Comparable, so sort by the external form
			Arrays.sort(newUrlList, new Comparator() {
				public int compare(Object first, Object second) {
					return ((URL) first).toExternalForm().compareTo(((URL) second).toExternalForm());
				}
			});
			// The sorted array replaces both the stored preference and the cache.
			setURLs(newUrlList);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Malformed URL added.",e);
		}
	}

    /**
     * Sets and stores the URLs.
     * @param signatures The URLs to store.
     */
	public void setURLs(final URL[] signatures) {
		String preferenceName = getPreferenceIdentifier() + URL_LIST;
		getPreferenceStore().setValue(preferenceName, toString(signatures));
		urlList = signatures;
	}

	/**
	 * Joins external forms with newlines, e.g. two URLs give "a\nb" and none gives "", which
	 * getURLs reads back as an empty list.
	 */
	private String toString(URL[] urls) {
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<urls.length; i++) {
			if (i > 0)
				buffer.append('\n');
			buffer.append(urls[i].toExternalForm());
		}
		return buffer.toString();
	}

}
