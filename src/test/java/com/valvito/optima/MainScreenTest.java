/*
 * Robolectric test of the main screen's side drawer and back key. It checks the four drawer
 * entries with the NE tree selected, the home button opening the drawer, and a click switching to
 * search. A drag only opens the drawer from near the left edge. Each back press undoes one step:
 * first the open drawer, then the search screen, then the activity finishes.
 */
package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import com.slidinglayer.SlidingLayer;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.fragments.SearchFragment;

public class MainScreenTest extends OptimaTestCase {

	@Test
	public void drawerSwitchesScreensAndBackReturns() throws Exception {
		openMain();
		SlidingLayer drawer = (SlidingLayer) main.findViewById(R.id.main_sliding_layer);
		ListView list = (ListView) main.findViewById(R.id.sliding_layer_list);
		assertEquals(4, list.getCount());
		assertEquals("MY PROFILE", list.getItemAtPosition(3));
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals("NE Tree", main.getTitle());
		// The tree starts with two top-level networks, South Network second.
		assertEquals(2, rows().getCount());
		assertEquals("South Network", ((NeData) rows().getItem(1)).getName());
		assertFalse(drawer.isOpened());

		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(drawer.isOpened());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_transparent_view).getVisibility());
		// Choosing entry 0 closes the drawer, hides the dimming view and moves the checked
		// position with the screen.
		click(list, 0);
		assertFalse(drawer.isOpened());
		assertEquals(View.GONE, main.findViewById(R.id.sliding_transparent_view).getVisibility());
		assertVisible("SEARCH");
		assertTrue(shown() instanceof SearchFragment);
		assertEquals(0, list.getCheckedItemPosition());

		// A drag from x=150 leaves the drawer closed, while one from x=10 over a similar distance
		// opens it.
		swipe(150, 310);
		assertFalse(drawer.isOpened());
		swipe(10, 250);
		assertTrue(drawer.isOpened());
		// The first back only closes the drawer and leaves the search screen shown.
		back();
		assertFalse(drawer.isOpened());
		assertVisible("SEARCH");
		back();
		assertVisible("NE TREE");
		assertEquals(1, list.getCheckedItemPosition());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	private void assertVisible(String tag) {
		assertEquals(tag, shown().getTag());
		assertTrue(shown().isVisible());
	}

	/**
	 * Sends a full key press, down then up, and runs pending main-thread work so the result can be
	 * asserted at once.
	 */
	private void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Sends a down at fromX, four evenly spaced moves 10 ms apart and an up at toX, all at y=200;
	 * for example 10 to 250 moves through 70, 130, 190 and 250.
	 */
	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 4; i++) {
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
		}
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		idle();
	}
}
