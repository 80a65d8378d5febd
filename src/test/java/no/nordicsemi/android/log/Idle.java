/*
 * Polls a condition while running the main looper, because loaders finish on background threads
 * and post results to it. There are up to 200 rounds, each running 25 ms of looper time and then
 * sleeping 10 ms of real time, and the test fails if the condition never holds.
 */
package no.nordicsemi.android.log;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds; the loaders load on background threads. */
final class Idle {
	static void until(final Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 200; i++) {
				// Looper time advances first, so a condition already met after one step returns
				// without any sleep.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
				if (condition.call())
					return;
				Thread.sleep(10);
			}
		} catch (final Exception e) {
			// Exceptions thrown by the condition become an AssertionError; an AssertionError from
			// an assert inside the condition is not an Exception and passes through unchanged.
			throw new AssertionError(e);
		}
		fail("condition not reached");
	}
}
