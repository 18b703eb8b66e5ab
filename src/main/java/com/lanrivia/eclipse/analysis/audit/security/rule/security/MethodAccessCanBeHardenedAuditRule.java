/*
 * Reports a non-private method in a non-private type when its declared access is wider than its
 * uses need. The visitor passes each such method to checkMethod. checkMethod finds the lowest
 * level that is still needed, as the highest of three sources: overrides in transitive subclasses,
 * the method it overrides, and each indexer reference from another type. If that level is below
 * the declared one, a violation names the method and the lower level. Index or model errors are
 * logged, and that method gets no report.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisCanceledException;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.indexer.exceptions.IndexTemporarilyNonOperational;
import com.lanrivia.eclipse.analysis.indexer.extensions.java.JavaIndexer;
import com.lanrivia.eclipse.analysis.indexer.extensions.java.JavaIndexerResult;
import com.lanrivia.eclipse.analysis.indexer.locations.Location;
import com.lanrivia.eclipse.analysis.indexer.locations.java.MethodLocation;
import com.lanrivia.eclipse.analysis.indexer.locations.java.TypeLocation;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;
import com.lanrivia.eclipse.debug.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class MethodAccessCanBeHardenedAuditRule extends AbstractAccessModifiersAuditRule {
	
	/**
	 * Violation key whose message takes two arguments: the method's identifier and the name of the
	 * suggested access level.
	 */
	protected final static String METHOD_ACCESS_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.methodAccessCanBeHardened.found";
	
	public Analyzer createAnalyzer(AnalysisContext context) {
		return new MethodAccessCanBeHardenedAuditor(this, context);
	}
	
	/**
	 * Visits type declarations and checks their methods one at a time against index data.
	 */
	public static class MethodAccessCanBeHardenedAuditor extends SimpleViolationCodeAuditor {

		final MethodAccessCanBeHardenedAuditRule auditRule;
		
		public MethodAccessCanBeHardenedAuditor(MethodAccessCanBeHardenedAuditRule rule, AnalysisContext context) {
			super(context, rule);
			auditRule = rule;
		}
		
	 	@Override
		public boolean visit(TypeDeclaration node) {
	 		// Unresolved or private types are skipped. Returning true still lets nested type
	 		// declarations get their own visit.
	 		ITypeBinding binding = node.resolveBinding();
	 		if (binding == null || Modifier.isPrivate(binding.getModifiers())) {
	 			return true;
	 		}
	 		// This model type is the owner against which checkMethod compares packages and
	 		// inheritance.
	 		IType type = ASTUtils.computeITypeFromITypeBinding(getCompilationUnit(), binding);
	 		List bodyDeclarations = node.bodyDeclarations();
	 		Iterator iterator = bodyDeclarations.iterator();
	 		while (iterator.hasNext()) {
	 			BodyDeclaration decl = (BodyDeclaration) iterator.next();
	 			if (decl instanceof MethodDeclaration) {
	 				MethodDeclaration methodDecl = (MethodDeclaration) decl;
	 				// Private methods are already at the lowest level, so there is nothing to
	 				// narrow.
	 				if (Modifier.isPrivate(methodDecl.getModifiers())) {
	 					continue;
	 				}
	 				IMethodBinding method = methodDecl.resolveBinding();
	 				if (method != null) {
	 					// Only declarations that map to an IMethod in the Java model can be
	 					// searched in the index.
	 					IJavaElement element = ASTNodeUtilities.getJavaElement(getCompilationUnit(), methodDecl);
	 					if (element instanceof IMethod) {
	 						try {
	 							checkMethod((IMethod) element, type, methodDecl, getAuditContext().getSafeProgressMonitor());
	 						} catch (InterruptedException exception) {
	 							// An interruption from the indexer cancels the whole analysis
	 							// instead of skipping just this method.
	 							throw new AnalysisCanceledException(exception);
	 						}
	 					}
	 				}
	 			}
	 		}
			return true;
		}
		
		// Access levels: 0 = private, 1 = package, 2 = protected, 3 = public.
		private void checkMethod(IMethod method, IType parentType, MethodDeclaration toViolate, IProgressMonitor monitor) throws InterruptedException {
			try {
				
				int flags = method.getFlags();
				// A method with no access flag has package access (1).
				int declaredAccess = 1;
				if (Flags.isPublic(flags)) {
					declaredAccess = 3;
				} else if (Flags.isProtected(flags)) {
					declaredAccess = 2;
				} else if (Flags.isPrivate(flags)) {
					declaredAccess = 0;
				}
				// The starting level is the higher of the two override levels. For example, a
				// subclass override in the same package (1) and no overridden parent (0) start at
				// 1.
				int realAccess = checkChildrenOverrides(parentType, method, monitor);
				int parentAccess = checkParentOverrides(parentType, method);
				realAccess = (realAccess < parentAccess) ? parentAccess : realAccess;

				JavaIndexerResult result = JavaIndexer.getReferences(method, monitor);
				Location [] methodLocations = result.getResult();
				for (int i = 0; i < methodLocations.length; i++) {
					// References from any other location kind are ignored.
					if (methodLocations[i] instanceof MethodLocation || methodLocations[i] instanceof TypeLocation) {
						IType type = methodLocations[i] instanceof TypeLocation ? ((TypeLocation) methodLocations[i]).getType()
								: ((MethodLocation) methodLocations[i]).getMethod().getDeclaringType();
						// Uses inside the declaring type itself never raise the level.
						if (!type.equals(parentType)) {
							// Packages are compared by name only, so same-named packages in
							// different roots count as one package.
							if (type.getPackageFragment().
									getElementName().equals(parentType.getPackageFragment().getElementName())) {
								realAccess = (realAccess < 1) ? 1 : realAccess;
							} else if (checkInheritance(parentType, type)) {
								realAccess = (realAccess < 2) ? 2 : realAccess;
							} else {
								// Public is the highest level, so no later reference can change
								// the result and the loop stops.
								realAccess = 3;
								break;
							}
						}
					}
				}

				// For example, a public method (3) used only by another class in its own package
				// ends at 1, so it is reported with the package level.
				if (realAccess < declaredAccess) {
					createViolation(toViolate.getName(), METHOD_ACCESS_VIOLATION_ID, 
							new Object[] {toViolate.getName().getIdentifier(), ACCESS_MODIFIER_NAMES.get(new Integer(realAccess))});
				}
			} catch (IndexTemporarilyNonOperational e) {
				Logger.log(e);
			} catch (JavaModelException e) {
				Logger.log(e);
			}
		}
		
		/**
		 * Returns the level that the overridden method forces on this method, or 0 when there is
		 * none.
		 */
		private int checkParentOverrides(IType type, IMethod method) {
			IMethod parent = ASTNodeUtilities.findOverriddenMethod(method);
			IType parentType = null;
			if (parent == null || (parentType = parent.getDeclaringType()) == null) {
				return 0;
			}
			int rank = 0;
			// A parent in the method's own package needs package access (1), one elsewhere protected (2).
			if (type.getPackageFragment().getElementName().equals(parentType.getPackageFragment().getElementName())) {
				rank = 1;
			} else {
				rank = 2;
			}
			try {
				// A private parent leaves rank as it is and only logs a warning.
				if (Flags.isPrivate(parent.getFlags())) {
					Logger.log(new StringBuffer("WARNING: overridden parent method found with a private modifier: ").append(parent).toString());
				 } else if (Flags.isProtected(parent.getFlags())) {
					 // A protected parent gives at least 2. A public parent gives 3 in any
					 // package. A package-level parent (the last branch) keeps the 1 already set
					 // by the same-package test.
					 rank = (rank > 2) ? rank : 2;
				 } else if (Flags.isPublic(parent.getFlags())) {
					 rank = (rank > 3) ? rank : 3;
				 } else {
					 rank = (rank > 1) ? rank : 1;
				 }
			} catch (JavaModelException e) {
				Logger.log(e);
			}
			return rank;
		}
		
		private int checkChildrenOverrides(IType parentType, IMethod method, IProgressMonitor monitor) throws InterruptedException {
			try {
				IType [] subclasses = getAllSubclasses(parentType, monitor);
				boolean isPrivate = true;
				for (int i = 0; i < subclasses.length; i++) {
					IType subclass = subclasses[i];
					// A non-empty result means this subclass declares a method matching the
					// checked one.
					IMethod [] methods = subclass.findMethods(method);
					if (methods != null && methods.length > 0) { //A subclass overrides the method.
						if (!subclass.getPackageFragment().
								getElementName().equals(parentType.getPackageFragment().getElementName())) {
							// The first override in another package returns 2 at once; the
							// remaining subclasses are not examined.
							return 2; //Or possibly public, but let's not be premature.
						}
						isPrivate = false;
					}
				}
				// 0 means no subclass overrides the method. 1 means only same-package subclasses
				// do.
				if (isPrivate) {
					return 0;
				} else {
					return 1;
				}
				
			} catch (IndexTemporarilyNonOperational e) {
				// When the index is unavailable, only the parent override and the references
				// decide the level.
				Logger.log(e);
				return 0;
			}
		}
		
		private IType [] getAllSubclasses(IType type, IProgressMonitor monitor) throws IndexTemporarilyNonOperational, InterruptedException {
			Stack unprocessedSubs = new Stack();
			Set subclasses = new HashSet();
			JavaIndexerResult result = JavaIndexer.getSubclasses(type, monitor);
			Location [] subLocations = result.getResult();
			// A null result from the index counts as no subclasses.
			for (int i = 0; subLocations != null && i < subLocations.length; i++) {
				unprocessedSubs.add(subLocations[i]);
			}
			// Depth-first worklist over indexer results. The set keeps each subtype once even if
			// it is reached more than once.
			while (unprocessedSubs.size() > 0) {
				Location location = (Location) unprocessedSubs.pop();
				// Non-type locations are neither collected nor expanded.
				if (location instanceof TypeLocation) {
					TypeLocation tLoc = (TypeLocation) location;
					IType subtype = tLoc.getType();
					subclasses.add(subtype);
					result = JavaIndexer.getSubclasses(subtype, monitor);
					subLocations = result.getResult();
					for (int i = 0; subLocations != null && i < subLocations.length; i++) {
						unprocessedSubs.add(subLocations[i]);
					}
				}
			}
			return (IType []) subclasses.toArray(new IType[subclasses.size()]);
		}
		
		private boolean checkInheritance(IType parent, IType child) {
			try {
				// True when parent appears in child's supertype hierarchy. On a model error it
				// returns false, so a reference from another package then counts as public.
				return child.newSupertypeHierarchy(null).contains(parent);
			} catch (JavaModelException e) {
				Logger.log(e);		
				return false;
			}
		}
	}

}
