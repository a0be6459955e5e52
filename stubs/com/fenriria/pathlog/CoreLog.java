// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.pathlog;

/** The engine's log: one line on standard output. */
public class CoreLog {

	public static void debug(String message) {
		System.out.println("DEBUG " + message);
	}

	public static void info(String message) {
		System.out.println("INFO " + message);
	}
}
