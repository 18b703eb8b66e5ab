/*
 * Checks the build-configuration rules on Maven poms, Ivy module and settings files and Ant build
 * files written through Audit, comparing each run's full list of report lines. The Ivy settings
 * test changes the permitted-URL list of ExternalDependencyInIvyAuditRule, which later runs read,
 * and empties it again when done.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class ConfigurationFilesRulesTest {

	static final String ID = "com.lanrivia.assist.eclipse.audit.";

	static String pom(String inside) {
		return "<project>\n<modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>a</artifactId><version>1</version>\n"
			+ inside + "\n</project>\n";
	}

	@Test
	void mavenVersionRangeIsReported() throws Exception {
		// The version is filled in per case: the range "[1.0,2.0)" is reported, while the fixed
		// "1.0" is not.
		String dependency = "<dependencies><dependency><groupId>o</groupId><artifactId>n</artifactId><version>%s</version></dependency></dependencies>";
		assertEquals(List.of("pom.xml:3: " + ID + "dynamicDependencyInMaven.found []"),
			Audit.run("DynamicDependencyInMavenAuditRule", "pom.xml", pom(dependency.formatted("[1.0,2.0)"))));
		assertEquals(List.of(), Audit.run("DynamicDependencyInMavenAuditRule", "pom.xml", pom(dependency.formatted("1.0"))));
	}

	/** The runner goes on past a pom the rule throws on and a pom that cannot be read. */
	@Test
	void auditGoesOnPastFilesThatThrow() throws Exception {
		String dependency = "<dependencies><dependency><groupId>o</groupId><artifactId>n</artifactId><version>%s</version></dependency></dependencies>";
		// Of the three files, a has an empty version, and b holds a character reference outside
		// the range XML allows, so it cannot be parsed; only c's range reaches the output.
		assertEquals(List.of("c/pom.xml:3: " + ID + "dynamicDependencyInMaven.found []"), Audit.run("DynamicDependencyInMavenAuditRule",
			"a/pom.xml", pom(dependency.formatted("")), "b/pom.xml", pom("&#x110000;"), "c/pom.xml", pom(dependency.formatted("[1.0,2.0)"))));
	}

	@Test
	void ivyLatestPlusAndRangeRevisionsAreReported() throws Exception {
		List<String> lines = Audit.run("DynamicDependencyInIvyAuditRule", "ivy.xml", "<ivy-module version=\"2.0\"><dependencies>\n"
			+ "<dependency org=\"o\" name=\"a\" rev=\"1.+\"/>\n<dependency org=\"o\" name=\"b\" rev=\"latest.integration\"/>\n"
			+ "<dependency org=\"o\" name=\"c\" rev=\"[1.0,2.0)\"/>\n<dependency org=\"o\" name=\"d\" rev=\"2.0\"/>\n</dependencies></ivy-module>\n");
		String found = ": " + ID + "dynamicDependencyInIvy.found []";
		assertEquals(List.of("ivy.xml:2" + found, "ivy.xml:3" + found, "ivy.xml:4" + found), lines);
	}

	@Test
	void antGetIsReported() throws Exception {
		assertEquals(List.of("build.xml:2: " + ID + "externalDependencyInAnt.found []"), Audit.run("ExternalDependencyInAntAuditRule",
			"build.xml", "<project name=\"p\"><target name=\"d\">\n<get src=\"http://h/x.jar\" dest=\"x.jar\"/>\n</target></project>\n"));
		assertEquals(List.of(), Audit.run("ExternalDependencyInAntAuditRule", "build.xml", "<project name=\"p\"><target name=\"d\"/></project>\n"));
	}

	/** Repositories of the pom and of Maven's super POM are read through the embedder; localhost is permitted. */
	@Test
	void mavenRepositoriesOutsideThePermittedListAreReported() throws Exception {
		List<String> lines = Audit.run("ExternalDependencyInMavenAuditRule", "pom.xml", pom("<repositories>"
			+ "<repository><id>ex</id><url>http://repo.example.com/m2</url></repository>"
			+ "<repository><id>lo</id><url>http://localhost/maven2/x</url></repository></repositories>"));
		String found = "pom.xml:1: " + ID + "externalDependencyInMaven.found ";
		assertEquals(List.of(found + "[http://repo.example.com/m2]", found + "[http://repo1.maven.org/maven2]"), lines);
	}

	/** Every resolver URL, its ${r} replaced by the property's value, is reported while the permitted list is empty, none once its root is added. */
	@Test
	void ivyResolverURLsOutsideThePermittedListAreReported() throws Exception {
		// Only the ibiblio root and the url resolver's ivy pattern are expected, each with ${r}
		// replaced by the property's value; the filesystem resolver's local pattern is not
		// reported.
		String settings = "<ivysettings><property name=\"r\" value=\"http://repo.example.com/\"/><resolvers><chain name=\"all\">\n"
			+ "<ibiblio name=\"c\" root=\"${r}m2/\" m2compatible=\"true\"/>\n"
			+ "<url name=\"u\"><ivy pattern=\"${r}ivy/[module].xml\"/></url>\n"
			+ "<filesystem name=\"f\"><ivy pattern=\"/tmp/[module].xml\"/></filesystem>\n</chain></resolvers></ivysettings>\n";
		String found = "ivysettings.xml:1: " + ID + "externalDependencyInIvy.found ";
		assertEquals(List.of(found + "[http://repo.example.com/m2/]", found + "[http://repo.example.com/ivy/[module].xml]"),
			Audit.run("ExternalDependencyInIvyAuditRule", "ivysettings.xml", settings));
		new ExternalDependencyInIvyAuditRule().addURL("http://repo.example.com/");
		try {
			assertEquals(List.of(), Audit.run("ExternalDependencyInIvyAuditRule", "ivysettings.xml", settings));
		} finally {
			// This runs even when the assertion fails, so the permitted list is empty again for
			// any later run.
			new ExternalDependencyInIvyAuditRule().setURLs(new URL[0]);
		}
	}
}
