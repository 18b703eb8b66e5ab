/*
 * Stand-in for the analysis engine's Analyzer (the engine cannot be had): the mark of what a rule
 * creates for one target. An ASTVisitor is accepted by the target's compilation unit, an
 * XMLFileAuditor by its XML document.
 */
package com.lanrivia.assist.eclipse.analysis.engine.core;

public interface Analyzer {
}
