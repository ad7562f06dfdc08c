package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import com.valvito.optima.beans.Preferences;

public class LoginTest extends OptimaTestCase {

	@Test
	public void goodLoginOpensMainScreen() throws Exception {
		final LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		activity.loginUrl.setText(Preferences.getInstance().getHostName());
		activity.loginId.setText("admin");
		activity.loginPassword.setText("secret1");
		activity.loginButton.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(Preferences.getInstance().getAuthToken());
	}
}
