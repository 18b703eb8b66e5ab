/*
 * Stand-in for the analysis engine's AbstractAuditRule (the engine cannot be had): the base of every
 * rule. Rule settings live in one shared preference store, under ids made from the rule's class.
 */
package com.lanrivia.assist.eclipse.analysis.audit.core;

import org.eclipse.core.runtime.Preferences;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisTarget;

@SuppressWarnings("deprecation")
public abstract class AbstractAuditRule implements AnalysisItem {

	public static final String[] EMPTY_PARAMETERS = new String[0];

	private static final Preferences PREFERENCES = new Preferences();

	public abstract boolean isAppropriateFor(AnalysisTarget target);

	public Preferences getPreferenceStore() {
		return PREFERENCES;
	}

	public String getPreferenceIdentifier() {
		return getClass().getName();
	}
}
