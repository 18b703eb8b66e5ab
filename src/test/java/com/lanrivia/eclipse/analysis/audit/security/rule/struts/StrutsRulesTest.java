package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class StrutsRulesTest {

	static final String ID = "com.lanrivia.assist.eclipse.audit.";

	static final String[] STRUTS_API = {
		"org/apache/struts/action/ActionForm.java", "package org.apache.struts.action;\npublic class ActionForm {}\n",
		"org/apache/struts/action/ActionMapping.java", "package org.apache.struts.action;\npublic class ActionMapping {}\n",
		"org/apache/struts/action/ActionErrors.java", "package org.apache.struts.action;\npublic class ActionErrors {}\n",
		"javax/servlet/ServletRequest.java", "package javax.servlet;\npublic interface ServletRequest {}\n",
		"javax/servlet/http/HttpServletRequest.java", "package javax.servlet.http;\npublic interface HttpServletRequest extends javax.servlet.ServletRequest {}\n"};

	static final String DTV = "<!DOCTYPE validators PUBLIC \"-//OpenSymphony Group//XWork Validator 1.0.2//EN\" \"xwork-validator-1.0.2.dtd\">\n";

	static final String STRUTS = "<!DOCTYPE struts PUBLIC \"-//Apache Software Foundation//DTD Struts Configuration 2.0//EN\" \"struts-2.0.dtd\">\n";

	/** The lines of the files under p/, a/, b/, c/ or WEB-INF/ (the API stand-ins are left out). */
	static List<String> audit(String rule, String... files) throws Exception {
		String[] all = Stream.concat(Stream.of(STRUTS_API), Stream.of(files)).toArray(String[]::new);
		// Lines are filtered by path prefix, so a report in the added API sources is dropped and
		// cannot fail a test.
		return Audit.run(rule, all).stream().filter(line -> !line.startsWith("org/") && !line.startsWith("javax/")).toList();
	}

	static String form(String name, String members) {
		return "package p;\nimport org.apache.struts.action.*; import javax.servlet.http.HttpServletRequest;\n"
			+ "public class " + name + " extends ActionForm {\n" + members + "\n}\n";
	}

	static final String VALIDATE = "public ActionErrors validate(ActionMapping m, HttpServletRequest r) { ";

	static Stream<Arguments> formJobs() {
		return Stream.of(
			Arguments.of("ClassShouldDefineValidateMethodAuditRule", "", "public ActionErrors validate(ActionMapping m, javax.servlet.ServletRequest r) { return null; }",
				"p/F.java:3: " + ID + "classShouldDefineValidateMethod.define [F]"),
			Arguments.of("ClassShouldValidateAllFieldsAuditRule", "private String a;\n" + VALIDATE + "return null; }", "private String a;\n" + VALIDATE + "a = null; return null; }",
				"p/F.java:5: " + ID + "classShouldValidateAllFields.validate []"),
			Arguments.of("ClassShouldValidateAllFieldsAuditRule", "static final int K = 1; private String a;\n" + VALIDATE + "return null; }", "static final int K = 1; private String a;\n" + VALIDATE + "a = null; return null; }",
				"p/F.java:5: " + ID + "classShouldValidateAllFields.validate []"),
			Arguments.of("ClassShouldHavePrivateFieldAuditRule", "public String a;", "private String a;",
				"p/F.java:4: " + ID + "classShouldHavePrivateFields.notPrivate []"),
			Arguments.of("ClassShouldHaveStaticFinalFieldsAuditRule", "static int n;", "static final int n = 1;",
				"p/F.java:4: " + ID + "classShouldHaveFinalStaticFields.notHave []"),
			Arguments.of("MissingResetMethodAuditRule", "", "public void reset() { }",
				"p/F.java:3: " + ID + "missingResetMethod.missing [F]"));
	}

	/** Each form rule reports form F, and nothing for form G that has what F lacks. */
	@ParameterizedTest
	@MethodSource("formJobs")
	void reportsTheFormLackingWhatTheRuleAsks(String rule, String bad, String good, String violation) throws Exception {
		// Only F's line is expected; any report for G fails the row.
		assertEquals(List.of(violation), audit(rule, "p/F.java", form("F", bad), "p/G.java", form("G", good)));
	}

	@Test
	void noSuchFormFieldForValidation() throws Exception {
		List<String> lines = audit("NoSuchFormFieldForValidationAuditRule",
			"p/X.java", "package p;\npublic class X extends org.apache.struts.action.ActionForm { private String b; }\n",
			"p/v.xml", "<form-validation><formset>\n<form name=\"X\"><field property=\"a\"/><field property=\"b\"/></form>\n</formset></form-validation>\n");
		assertEquals(List.of("p/v.xml:2: " + ID + "noSuchFormFieldForValidation.found [X, a]"), lines);
	}

	@Test
	void noSuchFieldForValidation() throws Exception {
		List<String> lines = audit("NoSuchFieldForValidationAuditRule",
			"p/LoginAction.java", "package p;\npublic class LoginAction { private String user; }\n",
			"p/LoginAction-validation.xml", DTV + "<validators>\n<field name=\"user\"/>\n<field name=\"pass\"/>\n</validators>\n",
			"p/LoginAction-edit-validation.xml", DTV + "<validators>\n<field name=\"user\"/>\n<field name=\"pass\"/>\n</validators>\n");
		assertEquals(List.of("p/LoginAction-edit-validation.xml:4: " + ID + "noSuchFieldForValidation.found [LoginAction, pass]",
			"p/LoginAction-validation.xml:4: " + ID + "noSuchFieldForValidation.found [LoginAction, pass]"), lines);
	}

	/** foo is declared in WEB-INF/validators.xml under the project's source folder, bar nowhere. */
	@Test
	void missingValidatorName() throws Exception {
		List<String> lines = audit("MissingValidatorNameAuditRule",
			"WEB-INF/validators.xml", DTV + "<validators><validator name=\"foo\" class=\"x.Foo\"/></validators>\n",
			"p/a-validation.xml", DTV + "<validators>\n<validator type=\"foo\"/>\n<validator type=\"bar\"/>\n"
				+ "<field name=\"u\"><field-validator type=\"required\"/></field>\n</validators>\n");
		assertEquals(List.of("p/a-validation.xml:4: " + ID + "missingValidatorName.missing [bar]"), lines);
	}

	@Test
	void sameValidatorName() throws Exception {
		List<String> lines = audit("SameValidatorNameAuditRule",
			"WEB-INF/validators.xml", DTV + "<validators>\n<validator name=\"a\"/>\n<validator name=\"b\"/>\n<validator name=\"a\"/>\n</validators>\n");
		assertEquals(List.of("WEB-INF/validators.xml:5: " + ID + "sameValidatorName.found [a]"), lines);
	}

	@Test
	void actionFieldRevalidated() throws Exception {
		String field = "<field-validator type=\"required\"/>";
		List<String> lines = audit("ActionFieldRevalidatedAuditRule",
			"p/Login-validation.xml", DTV + "<validators>\n<field name=\"u\">" + field + field.replace("required", "email") + "</field>\n<field name=\"v\">" + field
				+ "</field>\n<field name=\"u\">" + field + "</field>\n</validators>\n");
		assertEquals(List.of("p/Login-validation.xml:5: " + ID + "actionFieldRevalidated.found [u]"), lines);
	}

	@Test
	void actionRevalidated() throws Exception {
		String empty = DTV + "<validators/>\n";
		List<String> lines = audit("ActionRevalidatedAuditRule",
			"a/Login-validation.xml", empty, "b/Login-validation.xml", empty, "b/Other-validation.xml", empty);
		assertEquals(List.of("a/Login-validation.xml:1: " + ID + "actionRevalidated.found [Login]",
			"b/Login-validation.xml:1: " + ID + "actionRevalidated.found [Login]"), lines);
	}

	/** WEB-INF/struts.xml names the action Login only. */
	@Test
	void noActionForValidation() throws Exception {
		String empty = DTV + "<validators/>\n";
		List<String> lines = audit("NoActionForValidationAuditRule",
			"WEB-INF/struts.xml", STRUTS + "<struts><package name=\"d\"><action name=\"Login\" class=\"p.Login\"/></package></struts>\n",
			"p/Login-validation.xml", empty, "p/Other-validation.xml", empty);
		assertEquals(List.of("p/Other-validation.xml:1: " + ID + "noActionForValidation.found []"), lines);
	}

	@Test
	void actionNotValidated() throws Exception {
		List<String> lines = audit("ActionNotValidatedAuditRule",
			"WEB-INF/struts.xml", STRUTS + "<struts><package name=\"d\">\n<action name=\"a\" class=\"c.LoginAction\"/>\n"
				+ "<action name=\"b\" class=\"c.Valid\"/>\n<action name=\"m\" class=\"c.Missing\"/>\n</package></struts>\n",
			"c/LoginAction.java", "package c;\npublic class LoginAction {}\n",
			"c/Valid.java", "package c;\npublic class Valid {}\n",
			"c/Valid-validation.xml", DTV + "<validators/>\n");
		assertEquals(List.of("WEB-INF/struts.xml:3: " + ID + "actionNotValidated.found [c.LoginAction]",
			"WEB-INF/struts.xml:5: " + ID + "actionNotValidated.found [c.Missing]"), lines);
	}
}
