/*
 * Reports classes that are StateHolder subtypes but declare only one of saveState and
 * restoreState. The auditor resolves each type declaration's binding and checks whether it is a
 * subtype of javax.faces.component.StateHolder. It then looks up both methods by signature through
 * findLocalMethod and raises a violation on the type name when exactly one is found.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.semanticErrors;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractCodeAuditor;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class IncompleteStateStoringAuditRule extends CompilationUnitAuditRule
{
	protected static final String			INCOMPLETE_STATE_STORING_VIOLATION_ID	= "com.lanrivia.assist.eclipse.audit.incompleteStateStoring.found";

	/**
	 * Lookup keys passed to findLocalMethod; a method is recognised only when its signature string
	 * matches exactly.
	 */
	private static final String			RESTORE_STATE_SIGNATURE					= "restoreState(Qjavax.faces.context.FacesContext;,Qjava.lang.Object;)";
	
	private static final String			SAVE_STATE_SIGNATURE					= "saveState(Qjavax.faces.context.FacesContext;)";
	
	/**
	 * Display forms used only as message parameters, never for lookup.
	 */
	private static final String			SAVE_STATE_NAME							= "saveState()";
	
	private static final String			RESTORE_STATE_NAME						= "restoreState()";
	
	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new IncompleteStateStoringCodeAuditor(this, context, this);
	}

	public static class IncompleteStateStoringCodeAuditor extends AbstractCodeAuditor
	{
		final IncompleteStateStoringAuditRule	rule;

		public IncompleteStateStoringCodeAuditor(IncompleteStateStoringAuditRule rule, AnalysisContext context, AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
		}

		/**
		 * Visit TypeDeclaration and report StateHolder types that declare only one of
		 * saveState and restoreState.
		 * 
		 * @param node The type declaration node to visit.
		 * @return true to continue traversing, false to abort.
		 */
		public boolean visit(TypeDeclaration node)
		{
			// An unresolved binding skips this type but still descends, so nested types are
			// checked on their own.
			ITypeBinding binding = node.resolveBinding();
			if(binding == null) return true;
			if(ITypeBindingUtilities.isSubtype(binding, "javax.faces.component.StateHolder"))
			{
				boolean isRest = ASTNodeUtilities.findLocalMethod(binding, rule.RESTORE_STATE_SIGNATURE) != null;
				boolean isSave = ASTNodeUtilities.findLocalMethod(binding, rule.SAVE_STATE_SIGNATURE) != null;
				
				// Parameters are the type name, the declared method, then the missing one; e.g. a
				// StateHolder declaring only saveState gets (Name, saveState(), restoreState()).
				// Declaring both or neither reports nothing.
				if(isRest == true && isSave == false)
				{
					createViolation(node, new Object[]{node.getName().getIdentifier(), rule.RESTORE_STATE_NAME,rule.SAVE_STATE_NAME});
				}
				else if(isSave == true && isRest == false)
				{
					createViolation(node, new Object[]{node.getName().getIdentifier(), rule.SAVE_STATE_NAME, rule.RESTORE_STATE_NAME});
				}
			}
			return true;
		}

		/**
		 * Create and notify listeners of a new violation.
		 * 
		 * @param node
		 * @param parameters
		 */
		protected void createViolation(TypeDeclaration node, Object[] parameters)
		{
			// The violation spans only the type's name, from its start offset to start plus
			// length, not the whole declaration.
			int startIndex = node.getName().getStartPosition();
			int endIndex = startIndex + node.getName().getLength();
			AuditViolationImpl violation = new AuditViolationImpl(INCOMPLETE_STATE_STORING_VIOLATION_ID, getContext(), startIndex, endIndex, parameters);
			addViolation(violation);
		}
	}
}
