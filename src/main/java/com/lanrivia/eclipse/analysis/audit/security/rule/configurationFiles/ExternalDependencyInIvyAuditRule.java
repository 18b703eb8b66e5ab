/*
 * Reports Ivy settings that resolve dependencies from repositories outside a permitted list. When
 * the analyzed document has an ivysettings or ivyconf child, the auditor finds the file on disk,
 * asks IvyConfigurationUtil for its resolver URLs, and compares each one with the permitted URLs
 * kept in the rule's preference-backed list. Any URL that starts with none of them becomes a
 * violation carrying that URL as its parameter. The rule keeps the inherited empty default, so
 * while no URLs are stored in the preferences every resolver URL is reported.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditor;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.jlib.xml.XMLDocument;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class ExternalDependencyInIvyAuditRule extends AuditRuleWithURLsList {

	/** The external version violation ID */
	protected static final String EXTERNAL_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.externalDependencyInIvy.found"; //$NON-NLS-1$

    /** {@inheritDoc} */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ExternalDependencyInIvyAuditor(this, context, this);
	}

	/** Ivy configuration validator */
	public static class ExternalDependencyInIvyAuditor
		extends XMLFileAuditor {
		final ExternalDependencyInIvyAuditRule rule;
		public ExternalDependencyInIvyAuditor(
				ExternalDependencyInIvyAuditRule rule,
			AnalysisContext context,
			AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}

        /** {@inheritDoc} */
		public boolean visit(XMLDocument node) {
			if (node.getChildNamed("ivysettings") != null || node.getChildNamed("ivyconf") != null) {	//$NON-NLS-1$ //$NON-NLS-2$
				// Resolver URLs are read from the file on disk, so a document whose file cannot be
				// found yields no violations.
				File settingsFile = getCurrentOSFile();
				if (settingsFile != null) {
					List urls = IvyConfigurationUtil.listResolverURLs(settingsFile);
					if (urls != null) {
						// The permitted list is turned into strings once per document, not once
						// per URL.
						String[] permitted = loadPermittedURLs();
                        for (Iterator i = urls.iterator() ; i.hasNext() ;) {
							String url = (String)i.next();
							checkURL(url, permitted);
						}
						return false;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else
				return false;
		}

		/**
		 * Load the list of permitted URLs from configuration/preferences.
		 */
		protected String[] loadPermittedURLs() {
			URL[] permitted = rule.getURLs();
			String[] result = new String[permitted.length];
			for (int i=0; i<result.length; i++)
				result[i] = permitted[i].toExternalForm();
			return result;
		}

		/**
		 * Evaluate if the given URL is permitted in Ivy dependency repository.
		 * If not a violation is created.
		 * @param url 
		 * @param permitted
		 */
		protected void checkURL(final String url, final String[] permitted) {
			for (int i=0; i<permitted.length; i++)
				if (url.startsWith(permitted[i]))
					return;
			// The violation uses offsets 0 and 0 rather than a span inside the document, and the
			// URL is its single parameter.
			addViolation(new AuditViolationImpl(EXTERNAL_VIOLATION_ID, getContext(), 0, 0, new String[] { url }));
		}
		
		/** Finds OS file from the analysis context */
		private File getCurrentOSFile() {
			AnalysisTarget aTarget = getContext().getCurrentTarget();
			if (aTarget instanceof XMLFileAnalysisTarget) {
				XMLFileAnalysisTarget target = (XMLFileAnalysisTarget)aTarget;
				IResource resource = target.getResource();
				IPath location = resource.getRawLocation();
				File file = null;
				// An absolute raw location is used directly. Otherwise the path is rebuilt from
				// the workspace root's raw location plus the resource's full path, and a path that
				// does not exist gives null.
				if (location.isAbsolute()) {
					file = location.toFile();
				} else {
					file =  new File(resource.getWorkspace().getRoot().getRawLocation().append(resource.getFullPath()).toOSString());
				}
				if (file.exists())
					return file;
				else 
					return null;
			} else {
				return null;
			}
		}
	}
	
}
