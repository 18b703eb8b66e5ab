/*
 * Checks the general security audit rules, mostly in pairs: for each rule, source A holds code to
 * report and source B a guarded or corrected variant, and only A's line may appear. audit builds
 * one class per body in package p, named A, B and so on in order, behind minimal servlet and SWT
 * sources, and passes all of them to Audit.run. The single tests cover a rule option set on an
 * instance, a Cipher subclass constructor, how many null-value reports appear, repeated temporary
 * files, disposable fields and fields that could be final.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class SecurityCodeRulesTest {

	/**
	 * Path and source pairs for the types that the redirect, servlet and dispose rows below use:
	 * sendRedirect, HttpServlet.doGet and two SWT types with dispose.
	 */
	static final String[] API = {
		"javax/servlet/http/HttpServletResponse.java", "package javax.servlet.http;\npublic interface HttpServletResponse { void sendRedirect(String l); }\n",
		"javax/servlet/http/HttpServlet.java", "package javax.servlet.http;\npublic abstract class HttpServlet {\n protected void doGet(Object q, HttpServletResponse r) {}\n}\n",
		"org/eclipse/swt/graphics/Color.java", "package org.eclipse.swt.graphics;\npublic class Color { public Color(Object d, int r, int g, int b) {} public void dispose() {} }\n",
		"org/eclipse/swt/widgets/Display.java", "package org.eclipse.swt.widgets;\npublic class Display { public void dispose() {} }\n"};

	/**
	 * Runs the rule over the API and a class per body, p/A.java, p/B.java...: the header's %s is the
	 * class name, the body starts on line 3.
	 */
	static List<String> audit(String rule, String header, String... bodies) throws Exception {
		Stream<String> files = Stream.of(API);
		for (int i = 0; i < bodies.length; i++) {
			// The name comes from the index, 0 gives A and 1 gives B, so constructors written as
			// A() or B() inside a body match their class.
			String name = String.valueOf((char) ('A' + i));
			files = Stream.concat(files, Stream.of("p/" + name + ".java", "package p;\n" + String.format(header, name) + " {\n" + bodies[i] + "\n}\n"));
		}
		return Audit.run(rule, files.toArray(String[]::new));
	}

	/**
	 * CLASS is the default header template. EX and AS are the two message id prefixes: some rules
	 * report under EX, the rest under AS.
	 */
	static final String CLASS = "public class %s", EX = "com.lanrivia.eclipse.analysis.audit.security.", AS = "com.lanrivia.assist.eclipse.audit.";

	static Stream<Arguments> jobs() {
		// %s is where the guarded variant inserts x.setValidating(true) before parsing; the
		// reported variant leaves it empty.
		String parse = "void m(java.io.File f, org.xml.sax.helpers.DefaultHandler h) throws Exception { javax.xml.parsers.SAXParserFactory x = javax.xml.parsers.SAXParserFactory.newInstance(); %s x.newSAXParser().parse(f, h); }";
		// super(...) with an unresolved constructor, and with too few arguments for a Cipher's.
		String cipher = "static class N extends Missing { N() { super(); } } abstract static class K extends javax.crypto.Cipher { K() { super(null, null); } } void m() throws Exception { javax.crypto.Cipher.getInstance(\"%s\"); }";
		return Stream.of(
			Arguments.of("CloneableWithoutCloneAuditRule", "public class %s implements Cloneable", "", "public Object clone() { return this; }", "2: " + AS + "cloneableWithoutClone.found [A]"),
			Arguments.of("ContainerShouldNotContainItselfAsElenementAuditRule", CLASS, "void m(java.util.List l){ l.addAll(l); }", "void m(java.util.List l, java.util.List k){ l.addAll(k); }", "3: " + EX + "containerShouldNotContainItselfAsElement.contain []"),
			Arguments.of("DeleteTemporaryFilesAuditRule", CLASS, "void m() throws Exception { java.io.File.createTempFile(\"a\",\"b\"); }", "void m() throws Exception { java.io.File f = java.io.File.createTempFile(\"a\",\"b\"); f.delete(); }", "3: " + AS + "deleteTemporaryFiles.missing []"),
			Arguments.of("DeprecatedMethodAuditRule", CLASS, "int m() { return new java.util.Date().getYear(); }", "long m() { return new java.util.Date().getTime(); }", "3: " + AS + "deprecatedMethod.found [getYear]"),
			Arguments.of("DisposeShouldBeInvokedForFieldsAuditRule", CLASS, "org.eclipse.swt.graphics.Color c; void m(){ c = new org.eclipse.swt.graphics.Color(null,0,0,0); }", "org.eclipse.swt.graphics.Color c; void m(){ c = new org.eclipse.swt.graphics.Color(null,0,0,0); } void d(){ c.dispose(); }", "3: " + EX + "disposeShouldBeInvokedForFields.invoked []"),
			Arguments.of("DisposeShouldBeInvokedForFieldsAuditRule", "import org.eclipse.swt.graphics.Color; public class %s", "Color f; void m(){ Color c = new Color(null,0,0,0); } void d(){ f.dispose(); }", "Color f; void m(){ Color c = new Color(null,0,0,0); f = c; } void d(){ f.dispose(); }", "3: " + EX + "disposeShouldBeInvokedForFields.invoked []"),
			Arguments.of("DoNotCatchIllegalMonitorStateExceptionAuditRule", CLASS, "void m() { try {} catch (IllegalMonitorStateException e) {} }", "void m() { try {} catch (IllegalStateException e) {} }", "3: " + AS + "doNotCatchIllegalMonitorStateException.try []"),
			Arguments.of("DoNotCatchIllegalMonitorStateExceptionAuditRule", CLASS, "void m() { try {} catch (Missing e) {} try {} catch (IllegalMonitorStateException e) {} }", "void m() { try {} catch (Missing e) {} }", "3: " + AS + "doNotCatchIllegalMonitorStateException.try []"),
			Arguments.of("FieldCouldBeFinalAuditRule", CLASS, "private int x = 1; int g(){ return x; }", "private int x = 1; void s(){ x = 2; }", "3: " + AS + "fieldCouldBeFinal.found [x]"),
			Arguments.of("FieldMayHaveNullValueAuditRule", CLASS, "Object f; void m(){ f.toString(); }", "Object f; void m(){ if (f != null) f.toString(); }", "3: " + AS + "fieldMayHaveNullValue.has []"),
			Arguments.of("FieldMayHaveNullValueAuditRule", CLASS, "Object f; void m(){ if (f != null) m(); else f.toString(); }", "Object f; void m(){ if (f != null) f.toString(); else m(); }", "3: " + AS + "fieldMayHaveNullValue.has []"),
			Arguments.of("FieldMayHaveNullValueAuditRule", CLASS, "String a, b = \"s\"; int m(){ return b.length()\n + a.length(); }", "String a = \"t\", b = \"s\"; int m(){ return b.length() + a.length(); }", "4: " + AS + "fieldMayHaveNullValue.has []"),
			Arguments.of("FieldMayHaveNullValueAuditRule", CLASS, "String f, g, h; A(){ this.f = \"x\"; } int m(){ this.g = \"y\"; return f.length() + g.length() + h.length(); }", "String f, g; B(){ this.f = \"x\"; } int m(){ this.g = \"y\"; return f.length() + g.length(); }", "3: " + AS + "fieldMayHaveNullValue.has []"),
			Arguments.of("MissingCatchOfExceptionAuditRule", "public class %s extends javax.servlet.http.HttpServlet", "protected void doGet(Object q, javax.servlet.http.HttpServletResponse r) { toString(); }", "protected void doGet(Object q, javax.servlet.http.HttpServletResponse r) { try { toString(); } catch (Exception e) {} }", "3: " + AS + "missingCatchOfException.missing [doGet]"),
			Arguments.of("PasswordInFileAuditRule", CLASS, "void m(java.util.Properties p){ p.getProperty(\"password\"); }", "void m(java.util.Properties p){ p.getProperty(\"user\"); }", "3: " + AS + "passwordInFile.found []"),
			Arguments.of("PlainTextPasswordAuditRule", CLASS, "void login(String password){} void m(java.util.Properties p){ String pw = p.getProperty(\"db.password\"); login(pw); }", "void login(String user){} void m(java.util.Properties p){ String pw = p.getProperty(\"db.password\"); login(pw); }", "3: " + AS + "plainTextPassword.found []"),
			Arguments.of("PlainTextPasswordAuditRule", CLASS, "void login(byte[] password){} void m(java.util.Properties p){ String pw = p.getProperty(\"db.password\"); login(pw.getBytes()); }", "void login(byte[] user){} void m(java.util.Properties p){ String pw = p.getProperty(\"db.password\"); login(pw.getBytes()); }", "3: " + AS + "plainTextPassword.found []"),
			Arguments.of("PlainTextPasswordAuditRule", CLASS, "void send(String to, byte... data){} void sendPassword(String to, byte... password){} void m(java.util.Properties p){ String pw = p.getProperty(\"db.password\"); send(\"ops@example.org\"); sendPassword(\"ops@example.org\", pw.getBytes()); }", "void send(String to, byte... data){} void m(java.util.Properties p){ String pw = p.getProperty(\"db.password\"); send(\"ops@example.org\", pw.getBytes()); }", "3: " + AS + "plainTextPassword.found []"),
			Arguments.of("RedirectedWithPasswordAuditRule", CLASS, "void m(javax.servlet.http.HttpServletResponse r){ r.sendRedirect(\"x?password=1\"); }", "void m(javax.servlet.http.HttpServletResponse r){ r.sendRedirect(\"x?user=1\"); }", "3: " + AS + "redirectedWithPassword.found []"),
			Arguments.of("RedirectedWithPasswordAuditRule", CLASS, "static final String P = \"password=\"; void m(javax.servlet.http.HttpServletResponse r){ r.sendRedirect(\"x?\" + A.P); }", "static final String P = \"user=\"; void m(javax.servlet.http.HttpServletResponse r){ r.sendRedirect(\"x?\" + B.P); }", "3: " + AS + "redirectedWithPassword.found []"),
			Arguments.of("RelativeLibraryPathAuditRule", CLASS, "void m() { System.loadLibrary(\"foo\"); }", "void m() { System.loadLibrary(\"/lib/foo\"); }", "3: " + AS + "relativeLibraryPath.relative []"),
			Arguments.of("UsageOfBrokenOrRiskyCryptographicAlgorithmAuditRule", CLASS, "void m() throws Exception { javax.crypto.Cipher.getInstance(\"DES\"); }", "void m() throws Exception { javax.crypto.Cipher.getInstance(\"AES\"); }", "3: " + AS + "useOfBrokenOrRiskyCryptographicAlgorithm.usage [DES]"),
			Arguments.of("UsageOfBrokenOrRiskyCryptographicAlgorithmAuditRule", CLASS, String.format(cipher, "DES"), String.format(cipher, "AES"), "3: " + AS + "useOfBrokenOrRiskyCryptographicAlgorithm.usage [DES]"),
			Arguments.of("UsageOfInstanceOfInCatchBlockAuditRule", CLASS, "void m() { try {} catch (Exception e) { if (e instanceof RuntimeException) {} } }", "void m() { try {} catch (RuntimeException e) {} catch (Exception e) {} }", "3: " + AS + "useOfInstanceOfInCatchBlock.usage []"),
			Arguments.of("ValidateXMLAuditRule", CLASS, String.format(parse, ""), String.format(parse, "x.setValidating(true);"), "3: " + AS + "validateXML.unvalidated []"),
			Arguments.of("VariableShouldNotHaveNullValueAuditRule", CLASS, "void m(){ String s = null; s.length(); }", "void m(){ String s = null; if (s != null) { s.length(); } }", "3: " + EX + "variableShouldNotHaveNullValue.have []"));
	}

	/** Each rule reports its input (in A) on the right line, and nothing for the guarded variant (in B). */
	@ParameterizedTest
	@MethodSource("jobs")
	void reportsInputAndNotGuardedVariant(String rule, String header, String reported, String guarded, String violation) throws Exception {
		// Only A's line is expected; any line for B fails the row.
		assertEquals(List.of("p/A.java:" + violation), audit(rule, header, reported, guarded));
	}

	/** Also from a local variable's initializer in a deprecated method. */
	@Test
	void deprecatedMemberMayCallDeprecatedMethodsWhenAllowed() throws Exception {
		// m reads getYear in a return statement and n in a local variable's initializer, and both
		// are deprecated.
		String body = "@Deprecated int m() { return new java.util.Date().getYear(); }\n@Deprecated int n() { int y = new java.util.Date().getYear(); return y; }";
		DeprecatedMethodAuditRule rule = new DeprecatedMethodAuditRule();
		// The option is set on a fresh instance while the audit runs the rule by name, so the test
		// relies on the setting reaching the rule that Audit.run uses.
		rule.setAllowInDeprecatedMember(true);
		try {
			assertEquals(List.of(), audit("DeprecatedMethodAuditRule", CLASS, body));
		} finally {
			// Reset in finally so that a failed assertion does not leave the option on for later
			// tests or for the check below.
			rule.setAllowInDeprecatedMember(false);
		}
		assertEquals(List.of("p/A.java:3: " + AS + "deprecatedMethod.found [getYear]", "p/A.java:4: " + AS + "deprecatedMethod.found [getYear]"), audit("DeprecatedMethodAuditRule", CLASS, body));
	}

	/** super(spi, provider, "DES") in a Cipher subclass is a SuperConstructorInvocation; the transformation is argument 2. */
	@Test
	void cipherSubclassConstructorIsReported() throws Exception {
		// Cipher's constructor takes a CipherSpi, a Provider and the transformation string, so
		// "DES" is the third argument, index 2.
		assertEquals(List.of("p/A.java:3: " + AS + "useOfBrokenOrRiskyCryptographicAlgorithm.usage [DES]"),
			audit("UsageOfBrokenOrRiskyCryptographicAlgorithmAuditRule", "abstract class %s extends javax.crypto.Cipher", "A() { super(null, null, \"DES\"); }"));
	}

	/**
	 * Expected counts: 0 when s is assigned before use inside the then block, 1 when the use is in
	 * the else branch of a not-null check, and 1 when s is the receiver of trim in an initializer.
	 */
	static Stream<Arguments> nullValues() {
		return Stream.of(
			Arguments.of("String s = null; if (true) { s = \"a\"; s.length(); }", 0),
			Arguments.of("String s = null; if (s != null) { } else { s.length(); }", 1),
			Arguments.of("String s = null; String t = s.trim();", 1));
	}

	/** A then block does not double its names, an else block is not guarded by the condition, a receiver counts once. */
	@ParameterizedTest
	@MethodSource("nullValues")
	void nullValueReportedOnceWhereReached(String body, int count) throws Exception {
		assertEquals(count, audit("VariableShouldNotHaveNullValueAuditRule", CLASS, "void m(){ " + body + " }").size());
	}

	/** A second temporary file in the same variable reports the first once and is tracked itself. */
	@Test
	void overwrittenTemporaryFileReportsEachCreation() throws Exception {
		assertEquals(List.of("p/A.java:4: " + AS + "deleteTemporaryFiles.missing []", "p/A.java:5: " + AS + "deleteTemporaryFiles.missing []"),
			audit("DeleteTemporaryFilesAuditRule", CLASS, "void m() throws Exception { java.io.File f;\n f = java.io.File.createTempFile(\"a\",\"b\");\n f = java.io.File.createTempFile(\"c\",\"d\"); }"));
	}

	/** A Display field is checked, and a field assigned in two methods is reported once. */
	@Test
	void disposableFieldsReportedOnce() throws Exception {
		assertEquals(List.of("p/A.java:3: " + EX + "disposeShouldBeInvokedForFields.invoked []", "p/A.java:4: " + EX + "disposeShouldBeInvokedForFields.invoked []"),
			audit("DisposeShouldBeInvokedForFieldsAuditRule", CLASS, "org.eclipse.swt.graphics.Color c;\n org.eclipse.swt.widgets.Display d;\n"
				+ " void m(){ c = new org.eclipse.swt.graphics.Color(null,0,0,0); d = new org.eclipse.swt.widgets.Display(); }\n void n(){ c = new org.eclipse.swt.graphics.Color(null,0,0,0); }"));
	}

	/** Assignments in constructors keep an instance field a candidate, not a static one; ++ elsewhere does not; final fields, interface constants too, are not reported. */
	@Test
	void fieldAssignedInConstructorCouldBeFinal() throws Exception {
		assertEquals(List.of("p/A.java:4: " + AS + "fieldCouldBeFinal.found [y]"),
			audit("FieldCouldBeFinalAuditRule", CLASS, "private int z = 0; private final int w = 2;\n private int y; static int s; interface L { int M = 5; }\n A() { y = 2; s++; }\n int g(){ z++; return y + z + w; }"));
	}
}
