/*
 * The host's part, standing in for the analysis engine's launcher (the engine cannot be had): makes a
 * workspace Java project over a folder, runs audit rules over its .java, .xml and .xmi files and
 * prints one line per violation: path:line: id [parameters].
 *
 * Usage: AuditRunner <folder> [rule class names...]   (every rule of the project when none is named)
 */
package com.lanrivia.assist.eclipse.analysis.engine.headless;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTVisitor;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditContext;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.jdt.CompilationUnitAnalysisTarget;
import com.lanrivia.assist.eclipse.analysis.engine.xml.XMLFileAnalysisTarget;
import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLException;
import com.lanrivia.jlib.xml.XMLVisitor;

public final class AuditRunner {

	private static final String RULE_PACKAGE = "com.lanrivia.eclipse.analysis.audit.security.rule";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: AuditRunner <folder> [rule class names...]");
			System.exit(2);
		}
		try {
			for (String line : run(new File(args[0]), Arrays.copyOfRange(args, 1, args.length)))
				System.out.println(line);
		} finally {
			EclipseRuntime.stop();
		}
	}

	/** Starts the platform in this JVM unless it runs already (it then stays up for later calls). */
	public static synchronized void startPlatform() throws Exception {
		if (EclipseRuntime.isRunning())
			return;
		Path index = Paths.get(System.getProperty("java.io.tmpdir"), "security-audit-jdt-index");
		System.setProperty("jdt.core.sharedIndexLocation", System.getProperty("jdt.core.sharedIndexLocation", index.toString()));
		System.setProperty("jdt.core.manageProductIndexes", "true");
		EclipseRuntime.start(Files.createTempDirectory("security-audit"));
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(false);
		workspace.setDescription(description);
	}

	/** Runs the rules (simple or qualified class names; all when none) over the folder: one line per violation. */
	public static List<String> run(File folder, String... ruleClassNames) throws Exception {
		startPlatform();
		List<AbstractAuditRule> rules = new ArrayList<>();
		for (Class<?> ruleClass : ruleClasses(ruleClassNames))
			rules.add((AbstractAuditRule) ruleClass.getDeclaredConstructor().newInstance());
		IJavaProject project = createProject(folder);
		try {
			AuditContext context = new AuditContext();
			for (AnalysisTarget target : targets(project)) {
				context.setCurrentTarget(target);
				XMLDocument document = null;
				boolean parsed = false; // an unreadable file is read, and logged, once
				for (AbstractAuditRule rule : rules) {
					if (!rule.isAppropriateFor(target))
						continue;
					try {
						Analyzer analyzer = rule.createAnalyzer(context);
						if (analyzer instanceof ASTVisitor) {
							((CompilationUnitAnalysisTarget) target).getAST().accept((ASTVisitor) analyzer);
						} else if (analyzer instanceof XMLVisitor) {
							if (!parsed) {
								document = parse(target);
								parsed = true;
							}
							if (document != null)
								document.accept((XMLVisitor) analyzer);
						}
					} catch (RuntimeException e) {
						Logger.log(rule.getClass().getName() + ": " + target.getName(), e);
					}
				}
			}
			List<String> lines = new ArrayList<>();
			for (AuditViolationImpl violation : context.getViolations())
				lines.add(format(violation));
			return lines;
		} finally {
			project.getProject().delete(false, true, null);
		}
	}

	private static String format(AuditViolationImpl violation) throws CoreException, IOException {
		IFile file = (IFile) violation.getTarget().getResource();
		String text;
		try (InputStream in = file.getContents(true)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		int line = 1;
		for (int i = 0; i < Math.min(violation.getStartIndex(), text.length()); i++)
			if (text.charAt(i) == '\n')
				line++;
		return violation.getTarget().getName() + ":" + line + ": " + violation.getId() + " "
				+ Arrays.toString(violation.getParameters());
	}

	private static XMLDocument parse(AnalysisTarget target) {
		try {
			return XMLDocument.fromFile(target.getResource().getLocation().toFile());
		} catch (IOException | XMLException | RuntimeException e) { // e.g. a character reference out of range
			Logger.log(target.getName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * A Java project named after the folder, in the workspace, whose source folder is a link to the
	 * folder itself; each jar in it is a library, the JRE is the running one's, compliance 17.
	 */
	private static IJavaProject createProject(File folder) throws Exception {
		if (!folder.isDirectory())
			throw new IllegalArgumentException("not a folder: " + folder);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(folder.getCanonicalFile().getName());
		if (project.exists())
			project.delete(false, true, null);
		// The source folder lies on disk under the project's location (a symbolic link to the
		// folder), as rules that look for configuration files from that location expect.
		Path home = workspace.getRoot().getLocation().append(project.getName()).toPath();
		Files.createDirectories(home);
		Files.deleteIfExists(home.resolve("src"));
		Files.createSymbolicLink(home.resolve("src"), folder.getCanonicalFile().toPath());
		project.create(null);
		project.open(null);
		org.eclipse.core.resources.IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] {JavaCore.NATURE_ID});
		project.setDescription(description, null);
		IFolder source = project.getFolder("src");
		source.refreshLocal(IResource.DEPTH_INFINITE, null);

		IJavaProject javaProject = JavaCore.create(project);
		Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions("17", options);
		javaProject.setOptions(options);
		List<IClasspathEntry> entries = new ArrayList<>();
		entries.add(JavaCore.newSourceEntry(source.getFullPath()));
		entries.add(JavaCore.newLibraryEntry(IPath.fromOSString(System.getProperty("java.home")).append("lib/jrt-fs.jar"), null, null));
		for (IResource jar : files(source))
			if ("jar".equals(jar.getFileExtension()))
				entries.add(JavaCore.newLibraryEntry(jar.getFullPath(), null, null));
		javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), project.getFullPath().append("bin"), null);
		return javaProject;
	}

	private static List<AnalysisTarget> targets(IJavaProject project) throws CoreException {
		List<AnalysisTarget> targets = new ArrayList<>();
		for (IFile file : files(project.getProject().getFolder("src"))) {
			String extension = file.getFileExtension();
			if ("java".equals(extension))
				targets.add(new CompilationUnitAnalysisTarget(JavaCore.createCompilationUnitFrom(file)));
			else if ("xml".equals(extension) || "xmi".equals(extension))
				targets.add(new XMLFileAnalysisTarget(file));
		}
		return targets;
	}

	/** Every file under the folder, in path order. */
	private static List<IFile> files(IFolder folder) throws CoreException {
		List<IFile> files = new ArrayList<>();
		folder.accept(resource -> {
			if (resource instanceof IFile)
				files.add((IFile) resource);
			return true;
		});
		files.sort((a, b) -> a.getFullPath().toString().compareTo(b.getFullPath().toString()));
		return files;
	}

	/** The named rule classes, or every concrete rule class of the project (a base taking arguments is none). */
	private static List<Class<?>> ruleClasses(String... names) throws IOException, URISyntaxException, ClassNotFoundException {
		List<Class<?>> all = new ArrayList<>();
		ClassLoader loader = AuditRunner.class.getClassLoader();
		Enumeration<URL> roots = loader.getResources(RULE_PACKAGE.replace('.', '/'));
		while (roots.hasMoreElements()) {
			Path root = Paths.get(roots.nextElement().toURI());
			try (Stream<Path> paths = Files.walk(root)) {
				for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
					String relative = root.relativize(path).toString().replace(File.separatorChar, '.');
					if (!relative.endsWith(".class") || relative.contains("$"))
						continue;
					Class<?> type = loader.loadClass(RULE_PACKAGE + "." + relative.substring(0, relative.length() - 6));
					if (AbstractAuditRule.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())
							&& Stream.of(type.getConstructors()).anyMatch(c -> c.getParameterCount() == 0))
						all.add(type);
				}
			}
		}
		if (names.length == 0)
			return all;
		List<Class<?>> named = new ArrayList<>();
		for (String name : names) {
			Class<?> found = all.stream().filter(c -> c.getName().equals(name) || c.getSimpleName().equals(name)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no such rule: " + name));
			named.add(found);
		}
		return named;
	}
}
