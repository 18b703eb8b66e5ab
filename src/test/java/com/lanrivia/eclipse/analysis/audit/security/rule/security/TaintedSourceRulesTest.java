/*
 * Checks that the taint rules report a sink fed by a servlet request parameter and ignore the same
 * sink given a constant. Each CSV row gives a rule, a sink call with X marking its argument, and
 * the id part of the message. The test appends one class to minimal servlet and mail sources and
 * runs Audit.run on them.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class TaintedSourceRulesTest {

	static final String[] SERVLET_API = {
		"javax/servlet/ServletRequest.java", "package javax.servlet;\npublic interface ServletRequest { String getParameter(String n); }\n",
		"javax/servlet/http/HttpServletRequest.java", "package javax.servlet.http;\npublic interface HttpServletRequest extends javax.servlet.ServletRequest { HttpSession getSession(); }\n",
		"javax/servlet/http/HttpServletResponse.java", "package javax.servlet.http;\npublic interface HttpServletResponse {}\n",
		"javax/servlet/http/HttpSession.java", "package javax.servlet.http;\npublic interface HttpSession { void setAttribute(String n, Object v); }\n",
		"javax/mail/internet/InternetAddress.java", "package javax.mail.internet;\npublic class InternetAddress { public InternetAddress(String a) {} }\n"};

	/**
	 * Each rule reports its sink called with a request parameter (line 4), and nothing for the same
	 * call with a constant (line 5).
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"DoSThreatAuditRule | Thread.sleep(Long.parseLong(X)); | doSThreat",
		"ReflectionInjectionAuditRule | Class.forName(X); | reflectionInjection",
		"RequestParamsInSessionAuditRule | q.getSession().setAttribute(\"a\", X); | requestParamsInSession",
		"ResourceURLManipulationAuditRule | getClass().getResource(X); | resourceURLManipulation",
		"TaintedInternetAddressAuditRule | new javax.mail.internet.InternetAddress(X); | taintedInternetAddress"})
	void reportsSinkGivenRequestParameter(String rule, String sink, String id) throws Exception {
		// Two slots are added after the API pairs, one for the path and one for the source of S.
		String[] files = java.util.Arrays.copyOf(SERVLET_API, SERVLET_API.length + 2);
		files[files.length - 2] = "p/S.java";
		files[files.length - 1] = "package p;\nimport javax.servlet.http.*;\npublic class S { void doGet(HttpServletRequest q, HttpServletResponse r) throws Exception {\n"
			+ sink.replace("X", "q.getParameter(\"v\")") + "\n" + sink.replace("X", "\"5\"") + "\n} }\n";
		assertEquals(List.of("p/S.java:4: com.lanrivia.assist.eclipse.audit." + id + ".injection []"), Audit.run(rule, files));
	}
}
