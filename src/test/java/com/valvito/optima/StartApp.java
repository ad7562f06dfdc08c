package com.valvito.optima;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Starts the app at its launcher activity, types -Doptima.host, -Doptima.user and
 * -Doptima.password into the login form (by default the in-process server and its admin user),
 * presses Login and prints the screen it reaches.
 */
public class StartApp extends OptimaTestCase {

	@Test
	public void start() throws Exception {
		final LoginActivity_ login = typeLogin(System.getProperty("optima.host", "localhost:" + server.getPort()),
				System.getProperty("optima.user", "admin"), System.getProperty("optima.password", "secret1"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || alertShown();
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("Login screen shows an alert; the login failed.");
			return;
		}
		startMain(next);
		waitShown("NE TREE");
		System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
		for (int i = 0; i < rows().getCount(); i++) {
			System.out.println("  " + rowText(rows().getView(i, null, list())));
		}
	}

	/** The row's shown texts, empty ones left out. */
	private static String rowText(View view) {
		List<String> parts = new ArrayList<String>();
		for (String text : texts(view)) {
			if (text.trim().length() > 0) {
				parts.add(text.trim());
			}
		}
		return TextUtils.join(" | ", parts);
	}
}
