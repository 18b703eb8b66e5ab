/*
 * Stand-in for the analysis library's ExpressionUtilities (it cannot be had).
 */
package com.lanrivia.eclipse.analysis.utilities.ast;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;

public class ExpressionUtilities {

	/**
	 * The value of a compile-time constant expression (literals, constant names and operations on
	 * them), as JDT computes it; null for anything else, the null literal included.
	 */
	public static Object resolveConstantExpressionValue(Expression expression) {
		return expression == null ? null : unwrap(expression).resolveConstantExpressionValue();
	}

	/** The expression inside any parentheses. */
	public static Expression unwrap(Expression expression) {
		while (expression instanceof ParenthesizedExpression)
			expression = ((ParenthesizedExpression) expression).getExpression();
		return expression;
	}
}
