package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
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
		String token = Preferences.getInstance().getAuthToken();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf((ListView) main.get().findViewById(R.id.sliding_layer_list)).performItemClick(3);
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MyProfileActivity.class.getName(), open.getComponent().getClassName());
		main.pause();
		ActivityController<MyProfileActivity> pc = Robolectric.buildActivity(MyProfileActivity.class, open).setup();
		MyProfileActivity p = pc.get();

		assertEquals("Version: 1.0.1", ((TextView) p.findViewById(R.id.error_message2)).getText().toString());
		ListView list = p.getListView();
		Class<?>[] screens = { MyProfileOptimaInfoActivity.class, MyProfileNeTreePrefActivity.class, MyProfileEventViewPrefActivity.class };
		for (int i = 0; i < 3; i++) {
			shadowOf(list).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		}

		Preferences.getInstance().setEventsPerPage(20);
		Preferences.getInstance().setNe_tree_IsInfoEnabled(false);
		Preferences.getInstance().setFavorites(new ArrayList<NeData>());
		p.findViewById(R.id.default_preferences_button).performClick();
		AlertDialog ask = LoginFormTest.waitForAlert();
		assertEquals("Default Preferences", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Preferences reset = Preferences.getInstance();
		assertEquals(50, (int) reset.getEventsPerPage());
		assertTrue(reset.getNe_tree_IsInfoEnabled());
		assertNull(reset.getFavorites());
		assertEquals(token, reset.getAuthToken());
		assertEquals("localhost:" + server.getPort(), reset.getHostName());
		assertEquals(50, (int) stored(p).getEventsPerPage());

		p.findViewById(R.id.logout_button).performClick();
		ask = LoginFormTest.waitForAlert();
		assertEquals("Logout", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
		pc.pause();
		assertNull(stored(p).getAuthToken());
		assertNull(Preferences.getInstance().getAuthToken());
		assertNull(Preferences.getInstance().getHostName());
		main.resume();
		assertEquals(LoginActivity_.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
	}

	static Preferences stored(android.content.Context c) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(c.getCacheDir(), "Preferences.data")));
		try {
			return (Preferences) in.readObject();
		} finally {
			in.close();
		}
	}
}
