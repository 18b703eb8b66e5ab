/*
 * Stand-in for the analysis engine's AbstractCodeAuditor (the engine cannot be had): the base of the
 * Java analyzers, an ASTVisitor over the target's compilation unit. Violations go to the run's
 * shared context.
 */
package com.lanrivia.assist.eclipse.analysis.audit.core;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;

import com.lanrivia.assist.eclipse.analysis.audit.util.CharacterRange;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.engine.jdt.CompilationUnitAnalysisTarget;

public abstract class AbstractCodeAuditor extends ASTVisitor implements Analyzer {

	public static final String INCOMPLETE_BINDINGS_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.incompleteBindings"; //$NON-NLS-1$

	protected AnalysisContext context;
	protected AnalysisItem item;

	public AbstractCodeAuditor(AnalysisContext context, AnalysisItem item) {
		this.context = context;
		this.item = item;
	}

	public AnalysisContext getContext() {
		return context;
	}

	public AuditContext getAuditContext() {
		return (AuditContext) context;
	}

	public void addViolation(AuditViolationImpl violation) {
		getAuditContext().addViolation(violation);
	}

	/** Reports that the target's bindings could not all be resolved. */
	public void addIncompleteBindingsViolation() {
		addViolation(new AuditViolationImpl(INCOMPLETE_BINDINGS_VIOLATION_ID, context, 0, 0, AbstractAuditRule.EMPTY_PARAMETERS));
	}

	public ICompilationUnit getCompilationUnit() {
		return ((CompilationUnitAnalysisTarget) context.getCurrentTarget()).getCompilationUnit();
	}

	/**
	 * The range of the declaration's public, protected or private keyword; with none, the empty range
	 * where such a keyword would go (before the other modifiers and the type).
	 */
	@SuppressWarnings("unchecked")
	public CharacterRange getRangeOfVisibilityModifier(BodyDeclaration declaration) {
		int insertAt = -1;
		for (IExtendedModifier extended : (List<IExtendedModifier>) declaration.modifiers()) {
			if (!extended.isModifier())
				continue;
			Modifier modifier = (Modifier) extended;
			if (modifier.isPublic() || modifier.isProtected() || modifier.isPrivate())
				return new CharacterRange(modifier.getStartPosition(), modifier.getStartPosition() + modifier.getLength());
			if (insertAt < 0)
				insertAt = modifier.getStartPosition();
		}
		if (insertAt < 0)
			insertAt = firstNodeAfterModifiers(declaration).getStartPosition();
		return new CharacterRange(insertAt, insertAt);
	}

	private static ASTNode firstNodeAfterModifiers(BodyDeclaration declaration) {
		if (declaration instanceof FieldDeclaration)
			return ((FieldDeclaration) declaration).getType();
		if (declaration instanceof MethodDeclaration) {
			MethodDeclaration method = (MethodDeclaration) declaration;
			if (!method.typeParameters().isEmpty())
				return (ASTNode) method.typeParameters().get(0);
			return method.getReturnType2() != null ? method.getReturnType2() : method.getName();
		}
		return declaration;
	}
}
