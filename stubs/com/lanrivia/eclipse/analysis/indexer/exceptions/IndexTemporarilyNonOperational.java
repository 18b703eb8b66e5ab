/*
 * Stand-in for the engine indexer's IndexTemporarilyNonOperational (the indexer cannot be had): the
 * index could not answer a look-up.
 */
package com.lanrivia.eclipse.analysis.indexer.exceptions;

public class IndexTemporarilyNonOperational extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexTemporarilyNonOperational(Throwable cause) {
		super(cause);
	}
}
