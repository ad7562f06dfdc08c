/*
 * Drives the profile screen against the local server from login to logout. After logging in,
 * drawer entry 3 of the main screen must start MyProfileActivity, and that activity is then built
 * from the very intent the main screen sent. The test checks that the first three rows open the
 * three preference screens. It checks that confirming the default-preferences dialog resets
 * display settings but keeps the token and host. It also checks that confirming logout clears both
 * the token and the host in memory and in the cache file, and that the paused main screen then
 * starts the login screen.
 */
package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Preferences;

public class MyProfileTest extends OptimaTestCase {

	@Test
	public void profileOpensScreensResetsAndLogsOut() throws Exception {
		logIn();
		// Captured before the reset so the reset can be shown to leave the same token in place.
		String token = Preferences.getInstance().getAuthToken();
		startMain();
		drawer(3);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MyProfileActivity.class.getName(), open.getComponent().getClassName());
		// The main screen stays paused while the profile screen covers it, and it is resumed only
		// after logout, where its resume is what starts the login screen and finishes it.
		controller.pause();
		ActivityController<MyProfileActivity> pc = Robolectric.buildActivity(MyProfileActivity.class, open).setup();
		MyProfileActivity p = pc.get();

		assertEquals("Version: 1.0.1", ((TextView) p.findViewById(R.id.error_message2)).getText().toString());
		ListView list = p.getListView();
		Class<?>[] screens = { MyProfileOptimaInfoActivity.class, MyProfileNeTreePrefActivity.class, MyProfileEventViewPrefActivity.class };
		for (int i = 0; i < 3; i++) {
			click(list, i);
			assertEquals(screens[i].getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		}

		// Non-default values give the reset something to undo: events per page goes back to 50,
		// the info filter comes back on and favorites become null.
		Preferences.getInstance().setEventsPerPage(20);
		Preferences.getInstance().setNe_tree_IsInfoEnabled(false);
		Preferences.getInstance().setFavorites(new ArrayList<NeData>());
		p.findViewById(R.id.default_preferences_button).performClick();
		assertEquals("Default Preferences", shadowOf(waitForAlert()).getTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		Preferences reset = Preferences.getInstance();
		assertEquals(50, (int) reset.getEventsPerPage());
		assertTrue(reset.getNe_tree_IsInfoEnabled());
		assertNull(reset.getFavorites());
		assertEquals(token, reset.getAuthToken());
		assertEquals("localhost:" + server.getPort(), reset.getHostName());
		// The reset must reach the cache file as well, not only the in-memory instance.
		assertEquals(50, (int) stored(p).getEventsPerPage());

		p.findViewById(R.id.logout_button).performClick();
		assertEquals("Logout", shadowOf(waitForAlert()).getTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		// The file is read only after the profile screen pauses, by which point it must show the
		// cleared token.
		pc.pause();
		assertNull(stored(p).getAuthToken());
		assertNull(Preferences.getInstance().getAuthToken());
		assertNull(Preferences.getInstance().getHostName());
		controller.resume();
		assertEquals(LoginActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
