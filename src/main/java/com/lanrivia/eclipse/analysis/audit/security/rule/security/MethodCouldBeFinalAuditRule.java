/*
 * Reports concrete, non-private, non-final methods of a named, non-final class when none of its
 * transitive subclasses redeclares them. visit turns each candidate into a key of name plus
 * signature and gathers every subclass through listSubclasses and the indexer. It then removes
 * every key that any subclass declares and matches the class's AST method declarations against the
 * keys that remain. A class with no subclasses gets no violations.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisCanceledException;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.indexer.exceptions.IndexTemporarilyNonOperational;
import com.lanrivia.eclipse.analysis.indexer.extensions.java.JavaIndexer;
import com.lanrivia.eclipse.analysis.indexer.extensions.java.JavaIndexerResult;
import com.lanrivia.eclipse.analysis.indexer.locations.Location;
import com.lanrivia.eclipse.analysis.indexer.locations.java.TypeLocation;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;
import com.lanrivia.eclipse.debug.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class MethodCouldBeFinalAuditRule extends CompilationUnitAuditRule {
	
	/**
	 * Violation key reported with no message arguments.
	 */
	protected final static String COULD_BE_FINAL_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.methodCouldBeFinal.found";
	
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new MethodCouldBeFinalAuditor(this, context);
	}
	
	/**
	 * Visits each type declaration and reports its methods that no subclass redeclares.
	 */
	public static class MethodCouldBeFinalAuditor extends AbstractMethodFinalityAuditor {
		
		final MethodCouldBeFinalAuditRule auditRule;
		
		public MethodCouldBeFinalAuditor(MethodCouldBeFinalAuditRule rule, AnalysisContext context) {
			super(context, rule);
			auditRule = rule;
		}
		
		@Override
		public boolean visit(TypeDeclaration node) {
	 		ITypeBinding nodeBinding = node.resolveBinding();
			// Unresolved, anonymous, interface and final types are skipped. Returning true still
			// visits nested types.
			if (nodeBinding == null || nodeBinding.isAnonymous() || nodeBinding.isInterface() || Modifier.isFinal(nodeBinding.getModifiers())) {
	 			return true;
	 		}
	 		IType type = ASTUtils.computeITypeFromITypeBinding(getCompilationUnit(), nodeBinding);
	 		// Without a model type neither the methods nor the subclasses can be looked up.
	 		if (type == null) {
	 			return true;
	 		}
	 			
	 		//Populate the set initially with all concrete, non-private, non-final methods of the type.
	 		Set declaredMethods = new HashSet();
	 		try {
	 			IMethod [] list = type.getMethods();
	 			for (int i = 0; i < list.length; i++) {
	 				IMethod method = list[i];
	 				try {
	 					if (!method.isConstructor() && !Flags.isAbstract(method.getFlags()) && 
	 							!Flags.isPrivate(method.getFlags()) && !Flags.isFinal(method.getFlags())) {
	 						// The key is the name followed by the signature; for example, int
	 						// size() gives "size()I". Overloads therefore get distinct keys.
	 						declaredMethods.add(new StringBuffer(method.getElementName()).append(method.getSignature()).toString());
	 					}
	 				} catch (JavaModelException e) {
	 					// A method whose flags cannot be read stays out of the set, so it is never
	 					// reported.
	 					Logger.log(e);
	 				}
	 			}
	 			
	 			//Prune the set that has method signatures to analyze, by using subclasses' declared methods.
	 			Set subclasses = new HashSet();
	 			try {
	 				listSubclasses(type, subclasses, getAuditContext().getSafeProgressMonitor());
	 			} catch (InterruptedException exception) {
	 				throw new AnalysisCanceledException(exception);
	 			}
	 			// listSubclasses adds the starting type to the set, so it is removed to leave only
	 			// descendants.
	 			subclasses.remove(type);
	 			// With no subclasses the type gets no reports at all.
	 			if (subclasses.size() < 1) {
	 				return true;
	 			}
	 			Iterator subclassIterator = subclasses.iterator();
	 			while (subclassIterator.hasNext()) {
	 				IType subclass = (IType) subclassIterator.next();
		 			try {
		 				IMethod [] methods = subclass.getMethods();
		 				for (int i = 0; i < methods.length; i++) {
		 					if (!methods[i].isConstructor()) {
		 						// A key is removed when a subclass declares a method whose name
		 						// and signature strings are equal to it.
		 						declaredMethods.remove(new StringBuffer(methods[i].getElementName()).append(methods[i].getSignature()).toString());
		 					}
		 				}
		 			} catch (JavaModelException e) {
		 				// A model error on one subclass leaves its methods unremoved, and the
		 				// other subclasses are still processed.
		 				Logger.log(e);
		 			}
	 			}
	 			
	 			//Match each declaration to its IMethod and report the ones that no subclass overrides.
	 			MethodDeclaration [] methodDecls = node.getMethods();
	 			for (int i = 0; i < methodDecls.length; i++) {
	 				// Maps the AST declaration to the matching method of the model type.
	 				IMethod iMethod = ASTNodeUtilities.findMethod(type, methodDecls[i]);
	 				if (iMethod == null) {
	 					Logger.log(new StringBuffer("Could not find IMethod corresponding to ") //$NON-NLS-1$
	 							.append(node.resolveBinding().getQualifiedName()).append('.')
	 							.append(methodDecls[i].getName().getIdentifier()).toString());
	 					ASTNodeUtilities.findMethod(type, methodDecls[i]);
	 					// Returning here stops checking the remaining declarations of this type.
	 					return true;
	 				}
	 				try {
	 					// The key is built the same way as in the first loop, so a match means no
	 					// subclass redeclared the method.
	 					if (declaredMethods.contains(new StringBuffer(iMethod.getElementName()).append(iMethod.getSignature()).toString())) {
	 						createViolation(methodDecls[i], COULD_BE_FINAL_VIOLATION_ID, EMPTY_PARAMETERS);
	 					}
	 				} catch (JavaModelException e) {
	 					Logger.log(e);
	 				}
	 			}
	 		} catch (JavaModelException e) {
	 			// A failure reading the type's own methods abandons the whole type.
	 			Logger.log(e);
	 			return true;
	 		}
	 		
	 		return true;
		}
		
		/**
		 * Finds all descendants of the specified IType and adds them to the passed in Set.
		 * @param type The parent for which all children should be found.
		 * @param collected The set to which the discovered subclasses will be added. The specified IType will also be added to this set before we recurse.
		 * @throws InterruptedException
		 */
		private void listSubclasses(IType type, Set collected, IProgressMonitor monitor) throws InterruptedException {
			// The type is added before its subclasses are looked up, so the caller's set contains
			// it too.
			collected.add(type);
			IType [] subs = getSubclassesOfIType(type, monitor);
			for (int i = 0; i < subs.length; i++) {
				// Recurses depth-first; the set keeps each type once even when it is reached
				// again.
				listSubclasses(subs[i], collected, monitor);
			}
		}
	}	
	
	/**
	 * Returns the direct subclasses that the indexer reports for type, as model types.
	 */
	private static IType [] getSubclassesOfIType(IType type, IProgressMonitor monitor) throws InterruptedException {
		Location[] callingClassSubClassLocations;
		try {
			if (type == null) {
				// A null type yields no subclasses without querying the index.
				return new IType[0];				
			}
			
			JavaIndexerResult result = JavaIndexer.getSubclasses(type, monitor);
			callingClassSubClassLocations = result.getResult();
		} catch (IndexTemporarilyNonOperational e) {
			// An unavailable index is logged and treated as if there were no subclasses.
			Logger.log("[getAllDeclaringMethods] IndexTemporarilyNonOperational thrown, while attempting to get the subclasses of " //$NON-NLS-1$
					+ type.getFullyQualifiedName());
			callingClassSubClassLocations = new Location[0];
		} catch (InterruptedException exception) {
			// Interruption is rethrown before the generic catch, so cancellation reaches visit
			// instead of being logged.
			throw exception;
		} catch (Exception e) {
			Logger.log(e);
			callingClassSubClassLocations = new Location[0];
		}
		
		if (callingClassSubClassLocations.length > 0) {
			
			ArrayList subtypes = new ArrayList(callingClassSubClassLocations.length);
			for (int i = 0; i < callingClassSubClassLocations.length; i++) {
				// Only type locations become entries; other location kinds are dropped.
				if (callingClassSubClassLocations[i] instanceof TypeLocation) {
					TypeLocation typeLocation = (TypeLocation) callingClassSubClassLocations[i];
					subtypes.add(typeLocation.getType());
				}
			}
			return (IType []) subtypes.toArray(new IType[subtypes.size()]);
		} else {
			return new IType[0];
		}
	}
}
