package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valvito.optima.beans.Preferences;

public class PreferencesPersistTest extends OptimaTestCase {

	@Test
	public void savedSettingsAreLoadedOnNextStart() throws Exception {
		String host = Preferences.getInstance().getHostName();
		Preferences.setInstance(new Preferences());
		final LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		login.loginUrl.setText(host);
		login.loginId.setText("operator");
		login.loginPassword.setText("operator1");
		login.loginButton.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		final MainActivity a = main.get();
		tap(MainScreenTest.visible(a, "NE TREE"), "North Network");
		final Fragment[] level = new Fragment[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				level[0] = MainScreenTest.visible(a, "NETreeFragment-1");
				return level[0] != null && MainScreenTest.rows(level[0]) != null && MainScreenTest.rows(level[0]).getCount() == 2;
			}
		});
		a.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		row(level[0], "East Region").findViewById(R.id.ne_tree_icon).performClick();
		shadowOf(a).clickMenuItem(R.id.menu_preferences_severity_filter_minor);
		String token = Preferences.getInstance().getAuthToken();
		main.pause().stop();

		Preferences.setInstance(new Preferences());
		RuntimeEnvironment.getApplication().onCreate();
		Preferences loaded = Preferences.getInstance();
		assertEquals(token, loaded.getAuthToken());
		assertEquals(host, loaded.getHostName());
		assertEquals(Arrays.asList(10), loaded.getFavoritesId());
		assertEquals("East Region", loaded.getFavorites().get(0).getName());
		assertFalse(loaded.getNe_tree_IsMinorEnabled());
		assertTrue(loaded.getNe_tree_IsMajorEnabled());

		LoginActivity_ again = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		assertTrue(again.isFinishing());
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("doSplitAnimation"));
		final MainActivity restarted = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment tree = MainScreenTest.visible(restarted, "NE TREE");
				return MainScreenTest.rows(tree) != null && MainScreenTest.rows(tree).getCount() == 2;
			}
		});
	}

	private static View row(Fragment f, String name) {
		ListView list = ((PullToRefreshListView) MainScreenTest.find(f.getView(), PullToRefreshListView.class)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView first = (TextView) list.getChildAt(i).findViewById(R.id.ne_tree_firstLine);
			if (first != null && name.equals(first.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	private static void tap(final Fragment f, String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainScreenTest.rows(f) != null && MainScreenTest.rows(f).getCount() > 0;
			}
		});
		ListView list = ((PullToRefreshListView) MainScreenTest.find(f.getView(), PullToRefreshListView.class)).getRefreshableView();
		View row = row(f, name);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
	}
}
