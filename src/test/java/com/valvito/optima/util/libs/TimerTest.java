/*
 * Checks the app's Timer on Robolectric's paused main looper. The runnable first runs one full
 * interval after start, then once per interval. It always runs on the main thread, even when start
 * is called from another thread. It stops running after stop, including when stop is called from
 * inside the runnable.
 */
package com.valvito.optima.util.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	@Test
	public void runsOnMainThreadEveryIntervalUntilStopped() throws Exception {
		final List<Thread> runs = new ArrayList<Thread>();
		final Timer timer = new Timer(1000, new Runnable() {
			public void run() {
				runs.add(Thread.currentThread());
			}
		});
		assertFalse(timer.getIsTicking());
		Thread starter = new Thread() {
			public void run() {
				// Starting twice must not schedule a second run; only one run is expected after 1
				// s.
				timer.start();
				timer.start();
			}
		};
		starter.start();
		starter.join();
		assertTrue(timer.getIsTicking());
		ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
		assertEquals(0, runs.size());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(1, runs.size());
		// Three more seconds at 1000 ms give runs two, three and four.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(4, runs.size());
		for (Thread t : runs) {
			assertSame(Looper.getMainLooper().getThread(), t);
		}
		timer.stop();
		assertFalse(timer.getIsTicking());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(4, runs.size());

		final Timer[] self = new Timer[1];
		self[0] = new Timer(500, new Runnable() {
			public void run() {
				runs.add(Thread.currentThread());
				// Stopping from inside its own run allows only this one run in 3 s, even though
				// 500 ms would allow six.
				self[0].stop();
			}
		});
		self[0].start();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(5, runs.size());
		assertFalse(self[0].getIsTicking());
	}
}
