/*
 * Runs the EJB audit rules over small in-memory sources and checks the exact report lines. audit
 * puts two empty javax.ejb interfaces ahead of the caller's path and source pairs, so bean classes
 * resolve, and hands everything to Audit.run. The parameterized test puts the same member into a
 * session bean and a plain class and expects exactly one line, on the bean's member. The other
 * tests feed entity beans to the serializable-members rule.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class EjbCodeRulesTest {

	/**
	 * Alternating path and source entries, the shape Audit.run takes; both interfaces are empty,
	 * so a class implementing them needs no methods.
	 */
	static final String[] EJB_API = {
		"javax/ejb/SessionBean.java", "package javax.ejb;\npublic interface SessionBean {}\n",
		"javax/ejb/EntityBean.java", "package javax.ejb;\npublic interface EntityBean {}\n"};

	static List<String> audit(String rule, String... files) throws Exception {
		// The API pairs go first, and the caller's files follow them in the same path, source
		// order.
		String[] all = Stream.concat(Stream.of(EJB_API), Stream.of(files)).toArray(String[]::new);
		return Audit.run(rule, all);
	}

	/**
	 * Each row is rule, member and the expected message id with its arguments. Only the
	 * synchronization row names a member, m. The two security-configuration rows put generic,
	 * array or unresolved-type calls ahead of the Security.getProperty call, and still expect
	 * exactly one report.
	 */
	static Stream<Arguments> jobs() {
		return Stream.of(
			Arguments.of("AvoidSocketsInEJBAuditRule", "void m() throws Exception { new java.net.ServerSocket(0); }", "avoidSockets.found []"),
			Arguments.of("AvoidClassLoadersAuditRule", "Object m() { return getClass().getClassLoader(); }", "avoidClassLoaders.found []"),
			Arguments.of("AvoidGUIInEJBAuditRule", "void m() { new java.awt.Panel(); }", "avoidGUI.found []"),
			Arguments.of("AvoidManagingThreadsAuditRule", "void m() { Thread.currentThread(); }", "avoidManagingThreads.managed []"),
			Arguments.of("AvoidSynchronizationInEJBAuditRule", "synchronized void m() { }", "avoidSynchronization.found [m]"),
			Arguments.of("AvoidPassingThisReferenceAsArgumentAuditRule", "void f(Object o) { } void m() { f(this); }", "avoidPassingThisReferenceAsArgument.avoid []"),
			Arguments.of("AvoidLoadingNativeLibrariesAuditRule", "void m() { System.loadLibrary(\"x\"); }", "avoidLoadingNativeLibraries.avoid []"),
			Arguments.of("DoNotAccessModifySecurityConfigurationObjectsAuditRule", "<T> void m(T t, byte[] d) { d.clone(); t.hashCode(); java.security.Security.getProperty(\"x\"); }", "doNotAccessModifySecurityConfigurationObjects.try []"),
			Arguments.of("DoNotAccessModifySecurityConfigurationObjectsAuditRule", "void m(Missing u) { u.getX(); java.security.Security.getProperty(\"x\"); }", "doNotAccessModifySecurityConfigurationObjects.try []"));
	}

	/** Each rule reports the code in a session bean's method, and nothing for a plain class doing the same. */
	@ParameterizedTest
	@MethodSource("jobs")
	void reportsCodeInBeanMethodsOnly(String rule, String member, String violation) throws Exception {
		List<String> lines = audit(rule,
			"p/Bean.java", "package p;\npublic class Bean implements javax.ejb.SessionBean {\n" + member + "\n}\n",
			"p/Plain.java", "package p;\npublic class Plain {\n" + member + "\n}\n");
		// The expected list holds a single line, so any report for Plain fails the test.
		assertEquals(List.of("p/Bean.java:3: com.lanrivia.assist.eclipse.audit." + violation), lines);
	}

	/**
	 * This id uses the rule's own package prefix, not the prefix in the other expectations.
	 */
	static final String SERIALIZABLE_ID = "com.lanrivia.eclipse.analysis.audit.security.rule.ejb.beansMembersShouldBeSerializable.should";

	/** cache has no accessor; m, of a type not on the build path, is passed over. */
	@Test
	void fieldWithoutAccessorIsReported() throws Exception {
		List<String> lines = audit("BeansMembersShouldBeSerializableAuditRule",
			"p/B.java", "package p;\npublic class B implements javax.ejb.EntityBean {\n private Missing m;\n private int count;\n private transient int t;\n"
				+ " public int getCount(){ return this.count; }\n private Object cache;\n}\n");
		assertEquals(List.of("p/B.java:7: " + SERIALIZABLE_ID + " []"), lines);
	}

	/** A getter returning the bare field and a setter assigning it count as accessors. */
	@Test
	void bareFieldNamesInAccessorsCount() throws Exception {
		// getCount returns count without this, and setLabel assigns label without this. Both must
		// count as accessors for the result to be empty.
		List<String> lines = audit("BeansMembersShouldBeSerializableAuditRule",
			"p/B.java", "package p;\npublic class B implements javax.ejb.EntityBean {\n private int count;\n private String label;\n"
				+ " public int getCount(){ return count; }\n public void setLabel(String t){ label = t; }\n}\n");
		assertEquals(List.of(), lines);
	}

	/** An abstract method before the getter no longer ends the search for the getter. */
	@Test
	void abstractMethodDoesNotHideTheGetter() throws Exception {
		// getName has no body and is declared before getCount; the empty result shows that
		// getCount is still found.
		List<String> lines = audit("BeansMembersShouldBeSerializableAuditRule",
			"p/B.java", "package p;\npublic abstract class B implements javax.ejb.EntityBean {\n private int count;\n"
				+ " public abstract String getName();\n public int getCount(){ return this.count; }\n}\n");
		assertEquals(List.of(), lines);
	}
}
