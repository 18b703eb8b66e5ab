package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

/** The rules that ask the Java model and the index about the whole project. */
class IndexRulesTest {

	/**
	 * Prefix shared by every expected id in this class.
	 */
	static final String ID = "com.lanrivia.assist.eclipse.audit.";

	/**
	 * Each case holds a rule, the path and source pairs for the whole project, and the exact
	 * reported lines in order.
	 */
	static Stream<Arguments> jobs() {
		// M and n are used outside any method of another package's type: in a field initializer and an initializer.
		String[] outside = {"q/L.java", "package q;\npublic class L extends java.applet.Applet {\n public static final int M = 1;\n public static int n(){ return M; }\n}\n",
			"p/D.java", "package p;\nclass D {\n private final int m = q.L.M;\n static { q.L.n(); }\n}\n"};
		// In notPrivate lines the arguments are the declaring type, the calling type and the
		// method, or NONE twice when nothing calls it. Field and method access stay silent for the
		// outside files because p.D uses M and n across packages.
		return Stream.of(
			// m is not overridden, n is; C has no subclass.
			Arguments.of("MethodCouldBeFinalAuditRule", new String[] {
				"p/A.java", "package p;\npublic class A {\n public void m(){}\n public void n(){}\n}\n",
				"p/B.java", "package p;\nclass B extends A {\n public void n(){}\n}\n",
				"p/C.java", "package p;\npublic class C {\n public void k(){}\n}\n"},
				List.of("p/A.java:3: " + ID + "methodCouldBeFinal.found [m]")),
			// f is used from its own package only; g from a subclass in another package.
			Arguments.of("FieldAccessCanBeHardenedAuditRule", new String[] {
				"p/A.java", "package p;\npublic class A {\n public Object f;\n protected Object g;\n}\n",
				"p/B.java", "package p;\nclass B {\n Object get(A a){ return a.f; }\n}\n",
				"q/S.java", "package q;\nclass S extends p.A {\n private Object get(){ return g; }\n}\n"},
				List.of("p/A.java:3: " + ID + "fieldAccessCanBeHardened.found [f, package]")),
			Arguments.of("MethodAccessCanBeHardenedAuditRule", new String[] {
				"p/A.java", "package p;\npublic class A {\n public void m(){}\n private void h(){ m(); }\n}\n"},
				List.of("p/A.java:3: " + ID + "methodAccessCanBeHardened.found [m, private]")),
			// A method whose parent lies in another package needs protected access at least.
			Arguments.of("MethodAccessCanBeHardenedAuditRule", new String[] {
				"q/P.java", "package q;\npublic class P {\n void w(){}\n}\n",
				"p/D.java", "package p;\npublic class D extends q.P {\n public void w(){}\n}\n"},
				List.of("p/D.java:3: " + ID + "methodAccessCanBeHardened.found [w, protected]")),
			// A call inside a lambda is held by the method enclosing it.
			Arguments.of("MethodAccessCanBeHardenedAuditRule", new String[] {
				"p/C.java", "package p;\npublic class C {\n public void t(){}\n private Runnable r(){ return () -> t(); }\n}\n"},
				List.of("p/C.java:3: " + ID + "methodAccessCanBeHardened.found [t, private]")),
			Arguments.of("FieldAccessCanBeHardenedAuditRule", outside, List.of()),
			Arguments.of("MethodAccessCanBeHardenedAuditRule", outside, List.of()),
			Arguments.of("MethodShouldBePrivateAuditRule", outside, List.of("q/L.java:4: " + ID + "methodShouldBePrivate.notPrivate [q.L, p.D, n]")),
			// init overrides Applet's; bar is called from the class itself.
			Arguments.of("MethodShouldBePrivateAuditRule", new String[] {
				"p/Ap.java", "package p;\npublic class Ap extends java.applet.Applet {\n public void foo(){}\n public void init(){}\n"
					+ " public void bar(){}\n private void call(){ bar(); }\n}\n"},
				List.of("p/Ap.java:3: " + ID + "methodShouldBePrivate.notPrivate [p.Ap, NONE, NONE]",
					"p/Ap.java:5: " + ID + "methodShouldBePrivate.notPrivate [p.Ap, p.Ap, bar]")));
	}

	@ParameterizedTest
	@MethodSource("jobs")
	void reportsTheDeclarationsThatCanBeNarrowed(String rule, String[] files, List<String> expected) throws Exception {
		// List equality makes both the order and the count of reported lines matter.
		assertEquals(expected, Audit.run(rule, files));
	}
}
