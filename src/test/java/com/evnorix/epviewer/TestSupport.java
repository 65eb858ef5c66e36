/*
 * Helpers shared by the tests: one starts the stub server, and the other pumps the Robolectric
 * main looper while background work completes.
 */
package com.evnorix.epviewer;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import stubserver.ContentServer;

/** Shared by the tests: the stub content server, and waiting for background work to land on the main looper. */
public final class TestSupport {

	private TestSupport() { }

	/** Starts the stub server once per JVM (the port that kServiceRoot names). */
	public static void server() {
		ContentServer.start();
	}

	/** Runs the main looper until cond holds, 30 s at most. */
	public static void await(BooleanSupplier cond) {
		// The condition is checked after each idle, so work already posted to the main looper runs
		// before it is tested. The deadline is checked after the condition, so a condition that
		// first holds on the last pass still succeeds. A timeout fails the test with the message
		// timed out.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
