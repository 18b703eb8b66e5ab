/*
 * Stand-in for the analysis engine's LoggingUtilities (the engine cannot be had).
 */
package com.lanrivia.assist.eclipse.analysis.audit.util;

import org.eclipse.jdt.core.dom.ITypeBinding;

import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

public class LoggingUtilities {

	private static final String[] LOGGER_TYPES = {
		"java.util.logging.Logger", //$NON-NLS-1$
		"java.lang.System.Logger", //$NON-NLS-1$
		"org.apache.log4j.Logger", //$NON-NLS-1$
		"org.apache.logging.log4j.Logger", //$NON-NLS-1$
		"org.apache.commons.logging.Log", //$NON-NLS-1$
		"org.slf4j.Logger" //$NON-NLS-1$
	};

	/** True for the logger types of the JDK and the common logging libraries, and their subtypes. */
	public static boolean isLoggerType(ITypeBinding type) {
		for (String loggerType : LOGGER_TYPES)
			if (ITypeBindingUtilities.isTypeOrSubtype(type, loggerType))
				return true;
		return false;
	}
}
