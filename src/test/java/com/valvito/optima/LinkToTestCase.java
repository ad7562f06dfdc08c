package com.valvito.optima;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.fragments.NETreeFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens the main screen with a stored token and walks the NE tree to a level whose menu links on. */
public abstract class LinkToTestCase extends OptimaTestCase {

	protected MainActivity activity;
	protected ActivityController<MainActivity> controller;

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Ends the main screen, so its fragments leave the app-wide bus and stop their timers. */
	@After
	public void closeMain() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	protected void openMain() throws Exception {
		logIn();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Waits for the shown NE tree level to list a row with the name. */
	protected void waitForRow(final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof NETreeFragment && current().getView() != null && position(name) > 0;
			}
		});
	}

	protected void tapRow(String name) throws Exception {
		waitForRow(name);
		int p = position(name);
		((NETreeFragment) current()).getListView().performItemClick(null, p, p);
		idle();
	}

	private int position(String name) {
		return rows().indexOf(name);
	}

	/** The names in the shown NE tree level's list, at their list positions (the header is null). */
	protected List<String> rows() {
		List<String> names = new ArrayList<String>();
		ListAdapter a = ((NETreeFragment) current()).getListView().getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			names.add(a.getItem(i) instanceof NeData ? ((NeData) a.getItem(i)).getName() : null);
		}
		return names;
	}

	/** Builds the options menu as the action bar does, and picks the item if it is shown. */
	protected boolean menuSelect(int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		if (!item.isVisible()) {
			return false;
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
		return true;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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

	/** The first ListView under the view whose rows show the text. */
	protected static ListView listShowing(View v, String text) {
		if (v instanceof ListView && texts(v).contains(text)) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listShowing(((ViewGroup) v).getChildAt(i), text);
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** True when the image shows the drawable's colour at a point inside its shape. */
	protected boolean sameColour(Bitmap image, int drawable) {
		Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), drawable);
		int x = expected.getWidth() / 2;
		int y = expected.getHeight() / 5;
		return image.getPixel(x, y) == expected.getPixel(x, y);
	}
}
