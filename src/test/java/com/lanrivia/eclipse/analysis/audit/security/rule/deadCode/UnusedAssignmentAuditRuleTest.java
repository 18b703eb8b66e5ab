/*
 * Runs UnusedAssignmentAuditRule over method bodies that each read what they assign, including a
 * read on one branch only, a read as an array index and a suppressed local.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.deadCode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class UnusedAssignmentAuditRuleTest {

	/** Each method reads every value it assigns, so nothing is reported. */
	@ParameterizedTest
	@ValueSource(strings = {
		"void m(){ int x = 1; int y = x; System.out.println(y); }",
		"void m(int p){ System.out.println(p); p = 2; System.out.println(p); }",
		"void m(){ @SuppressWarnings(\"unused\") int x = 1; }",
		"void m(boolean c){ int x = 1; if (c) { System.out.println(x); } }",
		"void m(int[] d){ int i = 3; d[i] = 1; }"})
	void readValuesAreNotReported(String method) throws Exception {
		// Puts the method on its own line inside class A of package p.
		assertEquals(List.of(), Audit.run("UnusedAssignmentAuditRule", "p/A.java", "package p; class A {\n" + method + "\n}\n"));
	}
}
