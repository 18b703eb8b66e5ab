package com.lanrivia.eclipse.analysis.audit.security.rule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.lanrivia.assist.eclipse.analysis.engine.headless.AuditRunner;

/**
 * Writes a fixture folder and runs one rule over it through the runner; the platform starts once
 * per test JVM.
 */
public final class Audit {

	/**
	 * @param files a path in the folder, then its text, and so on
	 * @return the runner's lines, each path made relative to the folder
	 */
	public static List<String> run(String rule, String... files) throws Exception {
		// Each call gets a fresh folder under target/fixtures, so runs never see each other's
		// files.
		Path folder = Files.createTempDirectory(Files.createDirectories(Path.of("target", "fixtures")), "f");
		// Paths and texts come in pairs; an odd count ends in an ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i += 2) {
			Path file = folder.resolve(files[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
		}
		// Removing this prefix turns each reported path into, for example, "p/A.java:2: ...".
		String prefix = "/" + folder.getFileName() + "/src/";
		return AuditRunner.run(folder.toFile(), rule).stream().map(line -> line.replace(prefix, "")).toList();
	}
}
