/*
 * Stand-in for the engine indexer's Location (the indexer cannot be had): where a look-up found
 * something.
 */
package com.lanrivia.eclipse.analysis.indexer.locations;

public abstract class Location {
}
