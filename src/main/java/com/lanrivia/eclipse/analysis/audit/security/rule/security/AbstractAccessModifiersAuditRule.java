package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import java.util.Map;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;

/**
 * The base of the rules that report a member whose declared access is wider than its uses need.
 */
public abstract class AbstractAccessModifiersAuditRule extends CompilationUnitAuditRule {

	/**
	 * The name of each access code: 0 private, 1 package, 2 protected, 3 public.
	 */
	protected static final Map<Integer, String> ACCESS_MODIFIER_NAMES = Map.of(0, "private", 1, "package", 2, "protected", 3, "public");
}
