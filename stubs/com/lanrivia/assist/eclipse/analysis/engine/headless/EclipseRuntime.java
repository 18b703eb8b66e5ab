/*
 * The host's part, standing in for the Eclipse IDE that loads this plug-in: starts and stops the
 * real Equinox/Eclipse platform from the jars on the application class path, inside this JVM.
 * With org.osgi.framework.bootdelegation=* and osgi.parentClassloader=app every bundle loads its
 * classes from the application class loader, so class-path code shares the very classes of the
 * bundles. Two consequences are fixed here: FrameworkUtil.getBundle(Class) would return null for
 * class-path classes, so this class is also an OSGi-Connect FrameworkUtilHelper (META-INF/services)
 * mapping a class's jar or classes directory to its bundle; and lazy activation never triggers, so
 * every bundle is started explicitly, providers first. A classes directory holding a bundle manifest
 * (this project's own) is installed as a bundle too.
 */
package com.lanrivia.assist.eclipse.analysis.engine.headless;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

public final class EclipseRuntime implements FrameworkUtilHelper {
	private static volatile BundleContext context;
	private static final Map<String, String> BSN = new ConcurrentHashMap<>();

	@Override
	public Optional<Bundle> getBundle(Class<?> c) { // class -> its jar or directory -> Bundle-SymbolicName -> bundle
		BundleContext ctx = context;
		if (ctx == null || c.getProtectionDomain().getCodeSource() == null)
			return Optional.empty();
		String location = c.getProtectionDomain().getCodeSource().getLocation().toString();
		String bsn = BSN.computeIfAbsent(location, l -> {
			String name = symbolicName(new File(URI.create(l)));
			return name == null ? "" : name;
		});
		return Arrays.stream(ctx.getBundles()).filter(b -> bsn.equals(b.getSymbolicName())).findFirst();
	}

	public static boolean isRunning() {
		return EclipseStarter.isRunning();
	}

	public static BundleContext start(Path area) throws Exception {
		StringJoiner bundles = new StringJoiner(",");
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String p = e.replace(File.separatorChar, '/');
			File file = new File(e);
			boolean platformJar = e.endsWith(".jar") && !p.contains("/org.eclipse.osgi-") // osgi = system bundle
					&& (p.contains("/org/eclipse/platform/") || p.contains("/org/eclipse/jdt/") || p.contains("/org/osgi/")
							|| p.contains("/org/apache/felix/"));
			if ((platformJar || file.isDirectory()) && symbolicName(file) != null)
				bundles.add("reference:" + file.toURI()); // no @start: we start them below
		}
		Files.createDirectories(area);
		Map<String, String> props = new HashMap<>();
		props.put("osgi.install.area", area.resolve("install").toUri().toString());
		props.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
		props.put("osgi.user.area", area.resolve("user").toUri().toString());
		props.put("osgi.bundles", bundles.toString());
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.parentClassloader", "app");
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		props.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(props);
		BundleContext ctx = EclipseStarter.startup(new String[] {"-consoleLog"}, null);
		context = ctx;
		// start providers before consumers; Declarative Services (felix scr) first of all
		List<Bundle> order = new ArrayList<>();
		Set<Bundle> seen = new HashSet<>();
		List<Bundle> roots = new ArrayList<>(Arrays.asList(ctx.getBundles()));
		roots.sort(Comparator.comparing(b -> !"org.apache.felix.scr".equals(b.getSymbolicName())));
		for (Bundle b : roots)
			visit(b, seen, order);
		// one start level per bundle, in that order: the framework then starts them in this order and,
		// on EclipseStarter.shutdown(), stops them in reverse while the system bundle is STOPPING
		FrameworkStartLevel fsl = ctx.getBundle(0).adapt(FrameworkStartLevel.class);
		int level = fsl.getStartLevel();
		for (Bundle b : order)
			if (b.getBundleId() != 0 && b.getHeaders().get("Fragment-Host") == null) {
				b.adapt(BundleStartLevel.class).setStartLevel(++level);
				b.start(); // only marks it: its level is above the framework's for now
			}
		CountDownLatch reached = new CountDownLatch(1);
		Job.getJobManager().suspend(); // a job that starting bundles schedule runs once the workspace is open
		fsl.setStartLevel(level, e -> reached.countDown());
		reached.await();
		Job.getJobManager().resume();
		List<String> notActive = new ArrayList<>();
		for (Bundle b : ctx.getBundles())
			if (b.getState() != Bundle.ACTIVE && b.getHeaders().get("Fragment-Host") == null)
				notActive.add(b.getSymbolicName());
		if (!notActive.isEmpty())
			throw new IllegalStateException("not active: " + notActive);
		return ctx;
	}

	private static void visit(Bundle b, Set<Bundle> seen, List<Bundle> order) {
		if (!seen.add(b))
			return;
		BundleWiring w = b.adapt(BundleWiring.class);
		if (w != null)
			for (BundleWire wire : w.getRequiredWires(null))
				visit(wire.getProvider().getBundle(), seen, order);
		order.add(b);
	}

	public static void stop() throws Exception {
		if (!EclipseStarter.isRunning())
			return;
		// the shutdown's log entries (changes a job made after the save) go to the log file, not to standard output
		for (ServiceReference<FrameworkLog> log : context.getServiceReferences(FrameworkLog.class, null))
			context.getService(log).setConsoleLog(false);
		// as the IDE does: full save, then let background jobs finish
		try {
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (Exception e) {
			e.printStackTrace(); // e.g. the workspace never opened
		}
		IJobManager jobs = Job.getJobManager();
		for (long end = System.currentTimeMillis() + 10_000; !jobs.isIdle() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		EclipseStarter.shutdown();
		context = null;
	}

	/** The Bundle-SymbolicName of a jar or a classes directory, or null when it is no bundle. */
	private static String symbolicName(File location) {
		try {
			Manifest manifest;
			if (location.isDirectory()) {
				File file = new File(location, "META-INF/MANIFEST.MF");
				if (!file.isFile())
					return null;
				try (InputStream in = Files.newInputStream(file.toPath())) {
					manifest = new Manifest(in);
				}
			} else {
				try (JarFile jar = new JarFile(location)) {
					manifest = jar.getManifest();
				}
			}
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			return name == null ? null : name.split(";")[0].trim();
		} catch (Exception ex) {
			return null;
		}
	}
}
