/*
 * Stand-in for the maker's debug Logger (it cannot be had): writes to standard error.
 */
package com.lanrivia.eclipse.debug;

public class Logger {

	public static void log(String message) {
		System.err.println(message);
	}

	public static void log(Throwable exception) {
		exception.printStackTrace();
	}

	public static void log(String message, Throwable exception) {
		log(message);
		log(exception);
	}
}
