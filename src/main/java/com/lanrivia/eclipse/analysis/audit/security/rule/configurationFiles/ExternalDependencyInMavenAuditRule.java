/*
 * Reports Maven projects that declare repositories outside a permitted list. For a file named
 * pom.xml, the auditor loads the project through a Maven embedder, takes the repository URLs from
 * the resulting project model, and checks each against the rule's stored prefixes, reporting every
 * URL that matches none. Embedder and project-building failures are logged and the document is
 * skipped. The rule supplies one local repository URL as its default, which AuditRuleWithURLsList
 * registers as the preference default the first time the list is read.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditor;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.jlib.xml.XMLDocument;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.model.Repository;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public class ExternalDependencyInMavenAuditRule extends AuditRuleWithURLsList {

	/** The external version violation ID */
	protected static final String EXTERNAL_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.externalDependencyInMaven.found"; //$NON-NLS-1$

	/**
	 * The one default permitted URL, the local repository.
	 */
	protected static final URL[] DEFAULT_URL_LIST = new URL[1];
	static {
		try {
			DEFAULT_URL_LIST[0] = new URL("http://localhost/maven2");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the default permitted repository URLs.
	 */
	public URL[] getDefaultURLs() {
		return DEFAULT_URL_LIST;	// local as default
	}

    /** {@inheritDoc} */
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new ExternalDependencyInMavenAuditor(this, context, this);
	}

	/** Maven configuration validator */
	public static class ExternalDependencyInMavenAuditor
		extends XMLFileAuditor {
		final ExternalDependencyInMavenAuditRule rule;
		public ExternalDependencyInMavenAuditor(
				ExternalDependencyInMavenAuditRule rule,
			AnalysisContext context,
			AnalysisItem item) {
			super(context, item);
			this.rule = rule;
		}

		/**
		 * Builds a new embedder on each call, reads the project from pomFile and returns its
		 * repositories. Exceptions from starting the embedder or reading the project go to the
		 * caller.
		 */
		public List listRepositories(File pomFile) throws MavenEmbedderException, ProjectBuildingException  {
			MavenEmbedder embedder = new MavenEmbedder();
			// The embedder's local repository sits in this bundle's state location under
			// ~build/.m2/repository and is created if absent.
			IPath stateLocation = Platform.getStateLocation(Platform.getBundle("com.lanrivia.eclipse.analysis.audit.security"));
			IPath buildPath = stateLocation.append("~build");
			IPath m2Path = buildPath.append(".m2");
			IPath repositoryPath = m2Path.append("repository");
			File repositoryDirectory = repositoryPath.toFile();
			if (!repositoryDirectory.exists())
				repositoryDirectory.mkdirs();
			embedder.setAlignWithUserInstallation( true);
			embedder.setLocalRepositoryDirectory( repositoryDirectory );
			embedder.setClassLoader( Thread.currentThread().getContextClassLoader() );
			embedder.start();
			embedder.getLocalRepository();
			MavenProject project;
			// The embedder is stopped whether readProject returns normally or throws.
			try {
				project = embedder.readProject( pomFile );
			} finally {
				embedder.stop();
			}
			// The list comes from the project model the embedder built, not from the XML document
			// being visited.
			return project.getRepositories();
		}
		
        /** {@inheritDoc} */
		public boolean visit(XMLDocument node) {
			File file = getCurrentOSFile();		
			// The name test ignores case, so POM.XML qualifies, but a project file with any other
			// name is never checked; a file that cannot be found also skips the check.
			if (file != null && "pom.xml".equalsIgnoreCase(file.getName())) {
				try {
					List reps = listRepositories(file);
					if (reps != null) {
						String[] permitted = loadPermittedURLs();
                        for (Iterator i = reps.iterator() ; i.hasNext() ;) {
							Repository repo = (Repository)i.next();
							String url = repo.getUrl();
							checkURL(url, permitted);
						}
						return false;
					} else {
						return false;
					}
				} catch (MavenEmbedderException e) {
					Logger.log("Error while operating with Maven embedder engine on the project file: "+file.getAbsolutePath(), e);
					return false;
				} catch (ProjectBuildingException e) {
					Logger.log("Error while building maven project from the project file: "+file.getAbsolutePath(), e);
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
		 * Evaluate if the given URL is permitted in Maven dependency repository.
		 * If not a violation is created.
		 * @param url 
		 * @param permitted
		 */
		protected void checkURL(final String url, final String[] permitted) {
			for (int i=0; i<permitted.length; i++)
				if (url.startsWith(permitted[i]))
					return;
			// The violation carries offsets 0 and 0, and the repository URL is its single
			// parameter.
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
				// An absolute raw location is used as is. Otherwise the workspace root's raw
				// location plus the resource's full path gives the file, and a file that does not
				// exist returns null.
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
