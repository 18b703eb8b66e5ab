package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.core.util.BooleanStack;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;

/**
 * Reports calls whose simple name is listed in methodNames when they are made while two locks are held,
 * counting the enclosing method's own lock when isSynchronized is set.
 */
public class MethodCodeAnalyser extends SimpleViolationCodeAuditor {
	/**
	 * Used only as a depth counter: its size is the number of enclosing synchronized statements,
	 * and the pushed value is never read.
	 */
	private BooleanStack lockCounter = new BooleanStack();
	private boolean isSynchronized = false;
	private String[] methodNames = new String[1];
	protected String[] paramsForViolation = new String[1];
	private String violationID;
	
	public MethodCodeAnalyser(AnalysisContext context, AnalysisItem item) {
		super(context, item);
	}

	public boolean visit(MethodInvocation node) {
		SimpleName name = node.getName();
		String identifier = name.getIdentifier();
		boolean moreOfDoubleLock  = false;
		
		// "Two locks" means a synchronized method plus at least one synchronized block, or at
		// least two nested blocks. For example, an unsynchronized method with one block has size 1
		// and is not checked.
		int numberOfBlocks = lockCounter.size();
		if( numberOfBlocks >= 1 && isSynchronized ||
		    !isSynchronized && numberOfBlocks > 1) {
			moreOfDoubleLock = true;
		}
		if(moreOfDoubleLock ) {
			boolean containFlag = false;
			// Matching is by identifier text only, so every element of methodNames must be non-null.
			for(int i = 0; i<methodNames.length; i++) {
				if(methodNames[i].equals(identifier)) {
					containFlag = true;
				}
			}
			if(containFlag) {
				createViolation(node, violationID, paramsForViolation);
			}	
		}
		return true;
	}
	
	public boolean visit(SynchronizedStatement node) {
		lockCounter.push(true);
		return true;
	}
	
	public void endVisit(SynchronizedStatement node) {
		// Pairs with the push in visit so that the size tracks the current nesting depth.
		lockCounter.pop();
	}

	/**
	 * The methods of a class declared in the body are analysed on their own, with their own locks,
	 * when the auditor visits them, so they are not walked with the enclosing body.
	 */
	public boolean visit(AnonymousClassDeclaration node) {
		return false;
	}

	public boolean visit(TypeDeclarationStatement node) {
		return false;
	}

	/**
	 * @param isSynchronized The isSynchronized to set.
	 */
	public void setIsSynchronized(boolean isSynchronized) {
		this.isSynchronized = isSynchronized;
	}

	/**
	 * @return Returns the isSynchronized.
	 */
	public boolean getIsSynchronized() {
		return isSynchronized;
	}

	/**
	 * @param methodNames The methodNames to set.
	 */
	public void setMethodNames(String[] methodNames) {
		this.methodNames = methodNames.clone();
	}
	
	/**
	 * @param id The violation ID to set.
	 */
	public void setViolationID(String id) {
		violationID = id;
	}
	
	/**
	 * @param params The params for Violation analyser to set.
	 */
	public void setParamsForViolation(String[] params) {
		// Stores the caller's array itself, unlike setMethodNames, so later edits to it show up in
		// reported violations.
		paramsForViolation = params;
	}
}
