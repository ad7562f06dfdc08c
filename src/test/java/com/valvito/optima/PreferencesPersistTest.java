/*
 * Checks that settings chosen in one session come back when the application starts again. A user
 * logs in through the form, marks East Region as a favorite and turns off the minor filter, and
 * then the main screen stops. Preferences is replaced by a fresh instance before the application's
 * onCreate runs, and the loaded values must match what was set. A new login screen must then skip
 * the form, finish at once and start the main screen without the split-animation extra.
 */
package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.valvito.optima.beans.Preferences;

public class PreferencesPersistTest extends OptimaTestCase {

	@Test
	public void savedSettingsAreLoadedOnNextStart() throws Exception {
		String host = Preferences.getInstance().getHostName();
		// Cleared so that the login form, not the base class, supplies the host and the token.
		Preferences.setInstance(new Preferences());
		LoginActivity_ login = typeLogin(host, "operator", "operator1");
		waitFinishing(login);
		startMain(shadowOf(login).getNextStartedActivity());
		tap("North Network");
		waitShown("NETreeFragment-1");
		// North Network holds two children, and the same count is expected again after the
		// restart.
		assertEquals(2, rows().getCount());
		main.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
		idle();
		row(indexOf("East Region")).findViewById(R.id.ne_tree_icon).performClick();
		chooseMenu(R.id.menu_preferences_severity_filter_minor);
		String token = Preferences.getInstance().getAuthToken();
		controller.pause().stop();

		Preferences.setInstance(new Preferences());
		// Runs the application's start-up again, which must fill the fresh instance from the saved
		// file.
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
		startMain(next);
		waitShown("NE TREE");
		assertEquals(2, rows().getCount());
	}
}
