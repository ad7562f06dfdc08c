package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidinglayer.SlidingLayer;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.fragments.SearchFragment;

public class MainScreenTest extends OptimaTestCase {

	@Test
	public void drawerSwitchesScreensAndBackReturns() throws Exception {
		logIn();
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		SlidingLayer drawer = (SlidingLayer) a.findViewById(R.id.main_sliding_layer);
		ListView list = (ListView) a.findViewById(R.id.sliding_layer_list);
		assertEquals(4, list.getCount());
		assertEquals("MY PROFILE", list.getItemAtPosition(3));
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals("NE Tree", a.getTitle());
		final Fragment tree = visible(a, "NE TREE");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(tree) != null && rows(tree).getCount() == 2;
			}
		});
		assertEquals("South Network", ((NeData) rows(tree).getItem(1)).getName());
		assertFalse(drawer.isOpened());

		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(drawer.isOpened());
		assertEquals(View.VISIBLE, a.findViewById(R.id.sliding_transparent_view).getVisibility());
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(drawer.isOpened());
		assertEquals(View.GONE, a.findViewById(R.id.sliding_transparent_view).getVisibility());
		assertTrue(visible(a, "SEARCH") instanceof SearchFragment);
		assertEquals(0, list.getCheckedItemPosition());

		swipe(a, 150, 310);
		assertFalse(drawer.isOpened());
		swipe(a, 10, 250);
		assertTrue(drawer.isOpened());
		back(a);
		assertFalse(drawer.isOpened());
		assertTrue(visible(a, "SEARCH") != null);
		back(a);
		assertTrue(visible(a, "NE TREE") != null);
		assertEquals(1, list.getCheckedItemPosition());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	private static void back(MainActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipe(MainActivity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListAdapter rows(Fragment f) {
		ListAdapter adapter = ((PullToRefreshListView) find(f.getView(), PullToRefreshListView.class)).getRefreshableView().getAdapter();
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Fragment visible(MainActivity a, String tag) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isVisible() ? f : null;
	}
}
