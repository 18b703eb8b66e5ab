/*
 * Reports each type declaration whose superclass name, as ASTNodeUtilities.getSuperclassName gives
 * it, equals org.apache.struts.action.ActionForm exactly and which declares no reset method
 * accepted by matchesResetSignature. The violation spans the whole declaration. It carries
 * resolution parameters that insert a stub reset method just before the closing brace.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.struts;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractCodeAuditor;
import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class MissingResetMethodAuditRule extends CompilationUnitAuditRule {

	// violation types
	protected static final String NO_RESET_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.missingResetMethod.missing";

	// replacement code
	private static final String RESET_CODE =
		"	public void reset() {\n" +
		"		// TODO: generated method stub\n" +
		"	}\n";



public Analyzer createAnalyzer(AnalysisContext context) {
		return new MissingResetMethodCodeAuditor(this,context,this);
	}

/**
 * The signature test is the outer rule's static matchesResetSignature, which this visitor calls
 * for every method of a matching type.
 */
public static class MissingResetMethodCodeAuditor extends AbstractCodeAuditor {

	final MissingResetMethodAuditRule rule;
	
	public MissingResetMethodCodeAuditor(MissingResetMethodAuditRule rule, AnalysisContext context, AnalysisItem item) {
		super(context,item);
		this.rule = rule;
	}
	

	public boolean visit(TypeDeclaration node) {
		String qName = ASTNodeUtilities.getSuperclassName(node);
		// The test is an exact string match, so only types naming ActionForm as their direct
		// superclass are checked.
		if (qName != null && "org.apache.struts.action.ActionForm".equals(qName)) {
			MethodDeclaration[] methods = node.getMethods();
			for (int i=0; i<methods.length; i++) {
				MethodDeclaration method = methods[i];
				if (matchesResetSignature(method)) {
					// The first matching reset ends this node's check with no report; returning
					// true still lets the children be visited.
					return true;	
				}		
			}
			createViolation(node);
		}
		return true;	
	} // end visit
	

	private void createViolation(TypeDeclaration node){
		int startIndex = node.getStartPosition();
		int endIndex = startIndex + node.getLength();
		// The stub goes right before the closing brace, the declaration's last character. For
		// example, start 100 and length 50 give end 150 and an insertion point of 149.
		int insertIndex = endIndex - 1;

		// The type's simple name is the single message parameter.
		AuditViolationImpl violation = new AuditViolationImpl(
									NO_RESET_VIOLATION_ID,
									getContext(),
									startIndex,
									endIndex,
									new Object[] { node.getName().getIdentifier() });
		// The end is stored inclusive; one less than the start, it gives a zero-length span, so
		// the resolution inserts text and removes nothing.
		violation.setResolutionParameter("replacementStart",new Integer(insertIndex));
		violation.setResolutionParameter("replacementEnd",new Integer(insertIndex - 1));
		// RESET_CODE is the inserted text, indented with tabs so that it sits as a member of the
		// class.
		violation.setResolutionParameter("replacementText",RESET_CODE);
				
		addViolation(violation);
	}
	

} // end Visitor



/**
 * Accepts only a method named reset with a void return and no parameters. public void reset()
 * matches, while reset(ActionMapping, HttpServletRequest) fails on its two parameters and int
 * reset() fails the isVoid test.
 */
private static boolean matchesResetSignature(MethodDeclaration method){
	if ("reset".equals(method.getName().getIdentifier())) {
		Type rType = ASTNodeUtilities.getReturnType(method);	
		if ( ASTNodeUtilities.isVoid(rType)) {
			if (method.parameters() != null && method.parameters().size()==0) {
				return true;
			}
		}
	}
	return false;
}



} // end Rule
