/*
 * Runs one coding-style, dead-code, semantic-error or servlet rule at a time over a single class
 * and compares the runner's whole output. audit() writes that class beside stub faces and servlet
 * types so their references resolve. jobs() pairs a rule with a class that must draw exactly one
 * report, and quiet() pairs a rule with a class that must draw none. The two parameterized tests
 * check those two lists.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

/** The coding-style, dead-code, semantic-error and servlet rules, each run on a class p.A. */
class CodeQualityRulesTest {

	/**
	 * The shared start of every violation id; each jobs row appends the rest, e.g.
	 * "audit.nonStaticLogger.found".
	 */
	static final String ID = "com.lanrivia.assist.eclipse.";

	/**
	 * Leaves the class body open, as every type string must, so that audit closes it; quiet
	 * appends restoreState before that close, and that is what makes its row pass.
	 */
	static final String STATE_HOLDER = "class A implements javax.faces.component.StateHolder {\n"
		+ "public Object saveState(javax.faces.context.FacesContext c){ return null; }\n";

	static List<String> audit(String rule, String type) throws Exception {
		return Audit.run(rule, "p/A.java", "package p; " + type + "\n}\n",
			"javax/faces/context/FacesContext.java", "package javax.faces.context; public class FacesContext {}",
			"javax/faces/component/StateHolder.java", "package javax.faces.component; public interface StateHolder {}",
			"javax/servlet/Servlet.java", "package javax.servlet; public interface Servlet {}");
	}

	static Stream<Arguments> jobs() {
		return Stream.of(
			Arguments.of("UsageOfBinaryComparisonAuditRule", "class A {\nboolean m(boolean a, boolean b){ return a & b; }", "2: " + ID + "audit.usageOfBinaryComparison.usage []"),
			Arguments.of("UsageOfBinaryComparisonAuditRule", "class A {\nObject m(boolean a, boolean b){ return Boolean.valueOf(a & b); }", "2: " + ID + "audit.usageOfBinaryComparison.usage []"),
			Arguments.of("SubClassShouldOverrideMethodAuditRule", "class A {\npublic boolean equals(A o){ return false; }", "2: " + ID + "subClassShouldOverrideMethodcom.override [equals]"),
			Arguments.of("IncompatibleTypesComparisonAuditRule", "class B {}\nclass A {\nboolean m(A a, B b){ return a.equals(b); }", "3: " + ID + "incompatibleComparisonOfTypes.compare []"),
			Arguments.of("NonStaticLoggerAuditRule", "class A {\njava.util.logging.Logger log;", "2: " + ID + "audit.nonStaticLogger.found []"),
			Arguments.of("MoreThanOneLoggerAuditRule", "class A {\nstatic java.util.logging.Logger a, b;", "1: " + ID + "audit.moreThanOneLogger.found []"),
			Arguments.of("CallNextWithoutHasNextAuditRule", "class A {\nvoid m(java.util.Iterator a, java.util.Iterator b){\nwhile (a.hasNext()) { b.next(); } }", "3: " + ID + "callNextWithoutHasNext.call []"),
			Arguments.of("CallNextWithoutHasNextAuditRule", "class A {\nvoid m(java.util.Iterator a, java.util.Iterator b){\nfor (; a.hasNext();) { for (; a.hasNext();) { b.next(); } } }", "3: " + ID + "callNextWithoutHasNext.call []"),
			Arguments.of("ArrayAndNonArrayComparisonAuditRule", "class A {\nboolean m(int[] a, Object o){ return a.equals(o); }", "2: " + ID + "arrayAndNonArrayComparison.compare []"),
			Arguments.of("UnusedAssignmentAuditRule", "class A {\nvoid m(){ int x = 1; }", "2: " + ID + "audit.unusedAssignment.unused [x]"),
			Arguments.of("UnusedAssignmentAuditRule", "class A {\nvoid m(){ int x = 1;\nx = 2; System.out.println(x); }", "3: " + ID + "audit.unusedAssignment.reassigned [x]"),
			Arguments.of("ConstantConditionAuditRule", "class A {\nvoid m(){ if (true) { } }", "2: " + ID + "audit.constantCondition.found [true]"),
			Arguments.of("IncompleteStateStoringAuditRule", STATE_HOLDER, "1: " + ID + "audit.incompleteStateStoring.found [A, saveState(), restoreState()]"),
			Arguments.of("UnknownCastAuditRule", "class A {\nvoid m(Object o){\nif (o instanceof String) { Integer i = (Integer) o; } }", "3: " + ID + "audit.unknownCast.found [o, String, Integer]"),
			Arguments.of("SocketsInServletsAuditRule", "class A implements javax.servlet.Servlet {\nvoid m() throws Exception { new java.net.Socket(); }", "2: " + ID + "audit.socketsInServlets.present []"));
	}

	@ParameterizedTest
	@MethodSource("jobs")
	void reportsItsInput(String rule, String type, String violation) throws Exception {
		// Comparing whole lists makes an extra or a missing report fail; "p/A.java:" is what
		// remains of the path once Audit cuts away the fixture folder.
		assertEquals(List.of("p/A.java:" + violation), audit(rule, type));
	}

	/**
	 * Inputs that pass: related types (a subtype, a common ancestor other than Object, a boxed
	 * argument), the other state method present, and a loop calling a next() of its own class.
	 */
	static Stream<Arguments> quiet() {
		// The UnknownCast row differs from its jobs counterpart only in testing for Number, a
		// supertype of the cast target Integer.
		return Stream.of(
			Arguments.of("IncompatibleTypesComparisonAuditRule", "class C {}\nclass B extends C {}\nclass A extends C {\nboolean m(A a, B b){ return a.equals(b); }"),
			Arguments.of("IncompatibleTypesComparisonAuditRule", "class A {\nboolean m(Integer a, char c){ return a.equals(5) || Character.valueOf(c).equals(c); }"),
			Arguments.of("UnknownCastAuditRule", "class A {\nvoid m(Object o){\nif (o instanceof Number) { Integer i = (Integer) o; } }"),
			Arguments.of("IncompleteStateStoringAuditRule", STATE_HOLDER + "public void restoreState(javax.faces.context.FacesContext c, Object s){ }"),
			Arguments.of("CallNextWithoutHasNextAuditRule", "class A {\nObject next(){ return null; }\nvoid m(java.util.Iterator a){ while (a.hasNext()) { next(); } }"));
	}

	@ParameterizedTest
	@MethodSource("quiet")
	void passes(String rule, String type) throws Exception {
		assertEquals(List.of(), audit(rule, type));
	}
}
