package com.valvito.optima;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.widget.ActionBarContextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.optima.OptimaStubServer;

/**
 * Starts the Optima server stand-in for each test, with fresh Preferences pointing at it, and
 * drives the app's screens as a user does: the main screen, its lists, menus, drawer and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OptimaTestCase {

	protected OptimaStubServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void startServer() throws Exception {
		server = new OptimaStubServer(0);
		server.start();
		Preferences.setInstance(new Preferences());
		Preferences.getInstance().setHostName("localhost:" + server.getPort());
		MainActivity.closeActivity = 0;
	}

	@After
	public void stopServer() {
		closeMain();
		server.stop();
	}

	/** Logs in through the app's own client, which stores the token in Preferences. */
	protected void logIn() throws Exception {
		OptimaServerImpl impl = new OptimaServerImpl(RuntimeEnvironment.getApplication());
		impl.getAuthToken("admin", "secret1");
		impl.closeConnection();
	}

	/** Acknowledges or clears an event through the app's client, as another session would. */
	protected void eventAction(String id, String action) throws Exception {
		OptimaServerImpl impl = new OptimaServerImpl(RuntimeEnvironment.getApplication());
		impl.getEventData(id, action);
		impl.closeConnection();
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			idle();
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFinishing(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Types into the login form and presses Login. */
	protected static LoginActivity_ typeLogin(String host, String user, String password) {
		LoginActivity_ a = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		a.loginUrl.setText(host);
		a.loginId.setText(user);
		a.loginPassword.setText(password);
		a.loginButton.performClick();
		return a;
	}

	/** The Preferences as the app stored them on disk. */
	protected static Preferences stored(Context c) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(c.getCacheDir(), "Preferences.data")));
		try {
			return (Preferences) in.readObject();
		} finally {
			in.close();
		}
	}

	protected void startMain() {
		startMain(null);
	}

	protected void startMain(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
	}

	/** Logs in and opens the main screen at its loaded NE tree. */
	protected void openMain() throws Exception {
		logIn();
		startMain();
		waitShown("NE TREE");
	}

	/** Ends the main screen, so its fragments leave the app-wide bus and stop their timers. */
	protected void closeMain() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	/** Puts the fragment, with these arguments, in the container as the app's screens do. */
	protected void show(Fragment f, String tag, NeData parent, Result result) {
		Bundle args = new Bundle();
		args.putSerializable("mParentNeData", parent);
		args.putSerializable("mResult", result);
		f.setArguments(args);
		main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f, tag).addToBackStack(tag).commit();
	}

	protected Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected ListView list() {
		Fragment f = shown();
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(android.R.id.list);
	}

	/** The shown list's adapter inside the pull-to-refresh wrapper; null before a result. */
	protected ListAdapter rows() {
		ListAdapter a = list() == null ? null : list().getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The row view of adapter index i. */
	protected View row(int i) {
		return list().getChildAt(i + list().getHeaderViewsCount() - list().getFirstVisiblePosition());
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits until the fragment with this tag is shown, loaded (no spinner) and has rows or an error. */
	protected void waitShown(final String tag) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = shown();
				if (f == null || !tag.equals(f.getTag()) || f.getView() == null || !f.isResumed()
						|| f.getView().findViewById(R.id.loadingSpinner).getVisibility() == View.VISIBLE) {
					return false;
				}
				return (rows() != null && !rows().isEmpty()) || f.getView().findViewById(R.id.error_message1).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Waits for the shown list's next result (each result sets a new adapter). */
	protected ListAdapter waitNewRows(final Adapter old) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows() != null && rows() != old;
			}
		});
		return rows();
	}

	/** The NE names the shown list holds. */
	protected String names() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; rows() != null && i < rows().getCount(); i++) {
			sb.append(sb.length() == 0 ? "" : ",").append(((NeData) rows().getItem(i)).getName());
		}
		return sb.toString();
	}

	protected int indexOf(String name) {
		return Arrays.asList(names().split(",")).indexOf(name);
	}

	protected void waitForRow(final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(name) >= 0;
			}
		});
	}

	protected static String ids(Adapter a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			sb.append(i == 0 ? "" : " ").append(((Event) a.getItem(i)).getPkID());
		}
		return sb.toString();
	}

	/** Taps the row at this adapter index. */
	protected void tap(int position) {
		list().performItemClick(row(position), position + list().getHeaderViewsCount(), 0);
		idle();
	}

	/** Taps the rows with these names in turn, each once its list shows it. */
	protected void tap(String... names) throws Exception {
		for (String name : names) {
			waitForRow(name);
			tap(indexOf(name));
		}
	}

	/** Taps the severity icons of rows at these adapter indexes, which toggles their selection. */
	protected void select(int... indexes) {
		for (int i : indexes) {
			row(i).findViewById(R.id.event_icon).performClick();
		}
		idle();
	}

	/** The open action mode's title, null when none is shown. */
	protected String actionMode() {
		View v = main.getWindow().getDecorView().findViewById(com.android.internal.R.id.action_context_bar);
		return v != null && v.isShown() ? String.valueOf(((ActionBarContextView) v).getTitle()) : null;
	}

	/** A finger pulling the shown list down from its top. */
	protected void pull() {
		View ptr = list();
		while (!(ptr instanceof PullToRefreshListView)) {
			ptr = (View) ptr.getParent();
		}
		drag(ptr, 450);
	}

	protected static void drag(View v, int toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= toY; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	/** Taps the row at this position of a list without header rows. */
	protected static void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/** Opens the drawer with the home icon and taps an entry. */
	protected void drawer(int position) {
		shadowOf(main).clickMenuItem(android.R.id.home);
		click((ListView) main.findViewById(R.id.sliding_layer_list), position);
	}

	/** The options menu as the window creates and prepares it. */
	protected MenuBuilder menu() {
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Chooses an options menu item, which must be shown. */
	protected void chooseMenu(int id) {
		MenuItem item = menu().findItem(id);
		assertTrue(item.isVisible());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected DialogFragment dialog(String tag) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected static String dialogTitle() {
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
	}

	/** True when the latest dialog is a shown alert other than a progress dialog. */
	protected static boolean alertShown() {
		Object d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && ((AlertDialog) d).isShowing();
	}

	protected static AlertDialog waitForAlert() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alertShown();
			}
		});
		return dialog();
	}

	/** Presses a button of the latest dialog. */
	protected static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Text of the latest message bar (AppMsg) shown on the activity's content, or null. */
	protected String appMsg() {
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof TextView) {
				return ((TextView) content.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}

	/** The texts of the shown TextViews under the view, in layout order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v != null && v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) {
				out.add(((TextView) v).getText().toString());
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** The first view of the type under v; with a text, the first shown one whose texts hold it. */
	protected static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || v.isShown() && texts(v).contains(text))) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected TextView findText(String text) {
		return find(main.getWindow().getDecorView(), TextView.class, text);
	}

	/** True when the image shows the drawable's colour at a point inside its shape. */
	protected boolean sameColour(Bitmap image, int drawable) {
		Bitmap expected = BitmapFactory.decodeResource(main.getResources(), drawable);
		int x = expected.getWidth() / 2;
		int y = expected.getHeight() / 5;
		return image.getPixel(x, y) == expected.getPixel(x, y);
	}

	/** Returns once the tasks queued so far have run; the ones queued later wait for the gate. */
	protected static CountDownLatch holdTasks() throws Exception {
		CountDownLatch reached = new CountDownLatch(1), gate = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			reached.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		reached.await();
		return gate;
	}

	/** Lets the refresh interval pass and the downloads it starts finish. */
	protected static void tick() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getInstance().getRefreshTimeInterval()));
		holdTasks().countDown();
		idle();
	}
}
