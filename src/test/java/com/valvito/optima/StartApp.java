package com.valvito.optima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app at its launcher activity, types -Doptima.host, -Doptima.user and
 * -Doptima.password into the login form (by default the in-process server and its admin user),
 * presses Login and prints the screen it reaches.
 */
public class StartApp extends OptimaTestCase {

	@Test
	public void start() throws Exception {
		final LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		login.loginUrl.setText(System.getProperty("optima.host", "localhost:" + server.getPort()));
		login.loginId.setText(System.getProperty("optima.user", "admin"));
		login.loginPassword.setText(System.getProperty("optima.password", "secret1"));
		login.loginButton.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("Login screen shows an alert; the login failed.");
			return;
		}
		final Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) main.findViewById(android.R.id.list);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 2;
			}
		});
		ListView list = (ListView) main.findViewById(android.R.id.list);
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println("  " + rowText(adapter.getView(i, null, list)));
		}
	}

	private static String rowText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = rowText(((ViewGroup) view).getChildAt(i)).trim();
				if (child.length() > 0) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}
