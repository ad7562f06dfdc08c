package com.valvito.optima.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.valvito.optima.MainActivity;
import com.valvito.optima.OptimaTestCase;
import com.valvito.optima.R;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.connection.OptimaServerImpl;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main screen helpers: the fragment shown, its rows, the drawer and the options menu as the window builds it. */
public abstract class MainScreenTestCase extends OptimaTestCase {
	protected MainActivity main;

	protected MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}

	protected Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected ListView list() {
		return (ListView) shown().getView().findViewById(android.R.id.list);
	}

	protected ListAdapter rows() {
		ListAdapter a = list().getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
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

	protected String names() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows().getCount(); i++) {
			sb.append(sb.length() == 0 ? "" : ",").append(((NeData) rows().getItem(i)).getName());
		}
		return sb.toString();
	}

	/** Taps a row; adapter position, plus one for a pull-to-refresh header. */
	protected void tap(int position) {
		list().performItemClick(null, position + list().getHeaderViewsCount(), 0);
	}

	protected void tap(String name) {
		tap(java.util.Arrays.asList(names().split(",")).indexOf(name));
	}

	/** Opens the drawer with the home icon and taps an entry. */
	protected void drawer(int position) {
		shadowOf(main).clickMenuItem(android.R.id.home);
		ListView drawer = (ListView) main.findViewById(R.id.sliding_layer_list);
		drawer.performItemClick(drawer.getChildAt(position), position, position);
	}

	/** The options menu as the window creates and prepares it. */
	protected MenuBuilder menu() {
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected void chooseMenu(int id) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected String dialogTitle() {
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
	}

	/** Text of a message bar (AppMsg) shown on the activity's content, or null. */
	protected String appMsg() {
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof TextView) {
				return ((TextView) content.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}

	/** Acknowledges or clears an event through the app's client, changing what the server counts. */
	protected void eventAction(String id, String action) throws Exception {
		OptimaServerImpl impl = new OptimaServerImpl(RuntimeEnvironment.getApplication());
		impl.getEventData(id, action);
		impl.closeConnection();
	}
}
