package com.valvito.optima;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.widget.ActionBarContextView;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.fragments.EventsListFragment;
import com.valvito.optima.fragments.NETreeFragment;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen with a stored token, and ways to drive its lists, menus and action mode. */
public abstract class EventsTestCase extends OptimaTestCase {

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected void startMain() throws Exception {
		logIn();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitLoaded(NETreeFragment.class, null);
	}

	/** North Network > East Region > Harbor Site > HAR-Router-1, tapped as a user does. */
	protected EventsListFragment openEventsByTree() throws Exception {
		startMain();
		tapNe("North Network", NETreeFragment.class);
		tapNe("East Region", NETreeFragment.class);
		tapNe("Harbor Site", NETreeFragment.class);
		return (EventsListFragment) tapNe("HAR-Router-1", EventsListFragment.class);
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected static ListView list(Fragment f) {
		return ((ListFragment) f).getListView();
	}

	/** The fragment's adapter inside the pull-to-refresh wrapper; null before a result. */
	protected static Adapter rows(Fragment f) {
		Adapter a = f.getView() == null ? null : list(f).getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : null;
	}

	protected static String ids(Adapter a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			sb.append(i == 0 ? "" : " ").append(((Event) a.getItem(i)).getPkID());
		}
		return sb.toString();
	}

	/** The row view of adapter index i (list row 0 is the pull-to-refresh header). */
	protected static View row(ListView lv, int i) {
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	/** Taps the severity icons of rows at these adapter indexes, which toggles their selection. */
	protected static void select(ListView lv, int... indexes) {
		for (int i : indexes) {
			row(lv, i).findViewById(R.id.event_icon).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a fragment other than old in the container, showing a result. */
	protected Fragment waitLoaded(final Class<?> type, final Fragment old) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = current();
				return f != old && type.isInstance(f) && rows(f) != null;
			}
		});
		return current();
	}

	/** Waits for f's next result (each result sets a new adapter). */
	protected static Adapter waitNewRows(final Fragment f, final Adapter old) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(f) != null && rows(f) != old;
			}
		});
		return rows(f);
	}

	protected Fragment tapNe(String name, Class<?> next) throws Exception {
		Fragment f = current();
		Adapter a = rows(f);
		for (int i = 0; i < a.getCount(); i++) {
			if (name.equals(((NeData) a.getItem(i)).getName())) {
				list(f).performItemClick(null, i + 1, 0);
				return waitLoaded(next, f);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** A finger pulling the list down from its top. */
	protected static void pull(ListView lv) {
		View ptr = (View) lv.getParent().getParent();
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 400; y += 20) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Another session acting on an event through the app's client. */
	protected void otherUser(String eventId, String action) throws Exception {
		OptimaServerImpl impl = new OptimaServerImpl(activity);
		impl.getEventData(eventId, action);
		impl.closeConnection();
	}

	/** The options menu as the activity builds and prepares it. */
	protected Menu menu() {
		Menu m = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	protected void clickMenu(int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The open action mode's title, null when none is shown. */
	protected String actionMode() {
		View v = activity.getWindow().getDecorView().findViewById(com.android.internal.R.id.action_context_bar);
		return v != null && v.isShown() ? String.valueOf(((ActionBarContextView) v).getTitle()) : null;
	}

	/** A shown view under root whose text is text. */
	protected static View findText(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = findText(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	protected View findText(String text) {
		return findText(activity.getWindow().getDecorView(), text);
	}
}
