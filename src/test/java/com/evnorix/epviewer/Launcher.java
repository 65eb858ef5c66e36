/*
 * Entry point for the manual run. It defaults robolectric.usePreinstrumentedJars to false unless
 * the command line already set it, runs LaunchWall through JUnitCore, prints each failure's stack
 * trace, and exits with 0 on success and 1 otherwise.
 */
package com.evnorix.epviewer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs LaunchWall (the host's part) with JUnit, then exits, since Robolectric leaves a
 * non-daemon main thread behind.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.evnorix.epviewer.Launcher
 */
public class Launcher {
	public static void main(String[] args) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Result result = new JUnitCore().run(LaunchWall.class);
		for (Failure f : result.getFailures()) {
			System.out.println("FAILURE: " + f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
