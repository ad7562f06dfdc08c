package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import com.valvito.optima.beans.Preferences;

public class LoginTest extends OptimaTestCase {

	@Test
	public void goodLoginOpensMainScreen() throws Exception {
		LoginActivity_ activity = typeLogin(Preferences.getInstance().getHostName(), "admin", "secret1");
		waitFinishing(activity);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(Preferences.getInstance().getAuthToken());
	}
}
