/*
 * Stand-in for the engine's JavaIndexer (the indexer cannot be had): look-ups over the sources of the
 * element's project through the real JDT SearchEngine, whose search waits until the indexes are ready
 * (WAIT_UNTIL_READY_TO_SEARCH).
 */
package com.lanrivia.eclipse.analysis.indexer.extensions.java;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;

import com.lanrivia.eclipse.analysis.indexer.exceptions.IndexTemporarilyNonOperational;
import com.lanrivia.eclipse.analysis.indexer.locations.Location;
import com.lanrivia.eclipse.analysis.indexer.locations.java.MethodLocation;
import com.lanrivia.eclipse.analysis.indexer.locations.java.TypeLocation;

public class JavaIndexer {

	/** The direct subclasses of the type (for an interface, its direct subtypes), each a TypeLocation. */
	public static JavaIndexerResult getSubclasses(IType type, IProgressMonitor monitor) throws IndexTemporarilyNonOperational, InterruptedException {
		return search(type, IJavaSearchConstants.IMPLEMENTORS, monitor);
	}

	/** Each reference to the method, as a MethodLocation of the method holding it (outside any method, a TypeLocation). */
	public static JavaIndexerResult getReferences(IMethod method, IProgressMonitor monitor) throws IndexTemporarilyNonOperational, InterruptedException {
		return search(method, IJavaSearchConstants.REFERENCES, monitor);
	}

	/** Each reference to the field, as a MethodLocation of the method holding it (outside any method, a TypeLocation). */
	public static JavaIndexerResult getReferences(IField field, IProgressMonitor monitor) throws IndexTemporarilyNonOperational, InterruptedException {
		return search(field, IJavaSearchConstants.REFERENCES, monitor);
	}

	/**
	 * Accurate matches only; a match inside a lambda is held by the method (or type) enclosing the
	 * lambda; a match outside any method (a field initializer, an initializer) gives a TypeLocation of
	 * the type holding it.
	 */
	private static JavaIndexerResult search(IMember element, int limitTo, IProgressMonitor monitor) throws IndexTemporarilyNonOperational, InterruptedException {
		List<Location> locations = new ArrayList<Location>();
		IJavaSearchScope scope = SearchEngine.createJavaSearchScope(new IJavaElement[] {element.getJavaProject()}, IJavaSearchScope.SOURCES);
		SearchRequestor requestor = new SearchRequestor() {
			public void acceptSearchMatch(SearchMatch match) {
				if (match.getAccuracy() != SearchMatch.A_ACCURATE)
					return;
				Object holder = match.getElement();
				while (holder instanceof IMethod && ((IMethod) holder).isLambdaMethod() || holder instanceof IType && ((IType) holder).isLambda())
					holder = ((IJavaElement) holder).getParent();
				if (holder instanceof IMethod)
					locations.add(new MethodLocation((IMethod) holder));
				else if (holder instanceof IType)
					locations.add(new TypeLocation((IType) holder));
				else if (holder instanceof IMember && ((IMember) holder).getDeclaringType() != null)
					locations.add(new TypeLocation(((IMember) holder).getDeclaringType()));
			}
		};
		try {
			new SearchEngine().search(SearchPattern.createPattern(element, limitTo), new SearchParticipant[] {SearchEngine.getDefaultSearchParticipant()},
					scope, requestor, monitor);
		} catch (OperationCanceledException e) {
			throw new InterruptedException(e.getMessage());
		} catch (CoreException e) {
			throw new IndexTemporarilyNonOperational(e);
		}
		return new JavaIndexerResult(locations.toArray(new Location[locations.size()]));
	}
}
