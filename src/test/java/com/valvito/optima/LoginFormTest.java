/*
 * Robolectric tests of the login activity. The first test follows the screen from splash to form,
 * through refused input and a wrong password, to a stored token and the start of MainActivity with
 * its split animation. The second test checks the empty-field errors one at a time, the whitespace
 * URL alert, and the failure alert when the server is stopped. Both use the shared test server
 * through the preferences.
 */
package com.valvito.optima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.valvito.optima.beans.Preferences;

public class LoginFormTest extends OptimaTestCase {

	@Test
	public void loginFormFromSplashToMainScreen() throws Exception {
		String host = Preferences.getInstance().getHostName();
		// The host name is saved and cleared so the form starts empty; the saved value is typed
		// back in later and must be stored again on success.
		Preferences.getInstance().setHostName(null);
		ActivityController<LoginActivity_> c = Robolectric.buildActivity(LoginActivity_.class).create();
		final LoginActivity_ a = c.get();
		// Straight after create only the splash is visible; logo and form wait until the activity
		// starts.
		assertEquals(View.VISIBLE, a.splashScreenImage.getVisibility());
		assertEquals(View.INVISIBLE, a.loginLogo.getVisibility());
		assertEquals(View.INVISIBLE, a.loginLayout.getVisibility());
		c.start().resume().visible();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.loginLogo.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, a.splashScreenImage.getVisibility());
		// Three seconds on the main looper let the form's entrance finish before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, a.loginLayout.getVisibility());

		// An empty form sets an error on every field and sends no request.
		a.loginButton.performClick();
		assertEquals(a.getString(R.string.login_url_error), String.valueOf(a.loginUrl.getError()));
		assertEquals(a.getString(R.string.login_id_error), String.valueOf(a.loginId.getError()));
		assertEquals(a.getString(R.string.login_password_error), String.valueOf(a.loginPassword.getError()));

		a.loginUrl.setText(host);
		a.loginId.setText("admin");
		a.loginPassword.setText("wrong");
		a.loginButton.performClick();
		final AlertDialog alert = waitForAlert();
		assertEquals("Invalid user name or password", shadowOf(alert).getTitle().toString());
		assertEquals("Exit", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button dismisses the alert and keeps the user on the form, with no progress
		// dialog and no token.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(alert.isShowing());
		assertFalse(a.mProgress.isShowing());
		assertFalse(a.isFinishing());
		assertNull(Preferences.getInstance().getAuthToken());

		a.loginPassword.setText("secret1");
		a.loginButton.performClick();
		waitFinishing(a);
		Intent next = shadowOf(a).getNextStartedActivity();
		// The activity finishes and starts the main screen with the split animation flag set.
		assertTrue(next.getBooleanExtra("doSplitAnimation", false));
		assertEquals(host, Preferences.getInstance().getHostName());
		assertNotNull(Preferences.getInstance().getAuthToken());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).create();
		ViewGroup screen = (ViewGroup) ((ViewGroup) main.get().getWindow().getDecorView()).getChildAt(0);
		// halves counts two plain ImageView children before the main screen starts and none after
		// its three seconds of animation.
		assertEquals(2, halves(screen));
		main.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, halves(screen));
	}

	@Test
	public void eachEmptyFieldIsRefusedAndFailedLoginsAlert() throws Exception {
		final LoginActivity_ a = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		EditText[] fields = { a.loginUrl, a.loginId, a.loginPassword };
		int[] errors = { R.string.login_url_error, R.string.login_id_error, R.string.login_password_error };
		// Each pass leaves one field empty and fills the other two with "x", so exactly that field
		// gets an error and the others none.
		for (int empty = 0; empty < 3; empty++) {
			for (int i = 0; i < 3; i++) {
				fields[i].setText(i == empty ? "" : "x");
			}
			a.loginButton.performClick();
			for (int i = 0; i < 3; i++) {
				assertEquals(i == empty ? a.getString(errors[i]) : null, fields[i].getError() == null ? null : fields[i].getError().toString());
			}
		}
		idle();
		// A null progress dialog shows that none of the refused clicks got as far as creating one.
		assertNull(a.mProgress);

		// A URL of spaces passes the empty check, so the field has no error, but an alert refuses
		// it.
		a.loginUrl.setText("   ");
		a.loginPassword.setText("x");
		a.loginButton.performClick();
		AlertDialog alert = waitForAlert();
		assertEquals("URL cannot be white spaces", shadowOf(alert).getTitle().toString());
		assertNull(a.loginUrl.getError());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// After the refused URL the stored host is still the test server's address, which the next
		// step types back in.
		assertEquals("localhost:" + server.getPort(), Preferences.getInstance().getHostName());

		// With the server stopped the login fails with an alert whose positive button finishes the
		// activity.
		server.stop();
		a.loginUrl.setText(Preferences.getInstance().getHostName());
		a.loginButton.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Login Failed".equals(shadowOf(dialog()).getTitle());
			}
		});
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/**
	 * Only children whose class is exactly ImageView are counted; subclasses are not.
	 */
	private static int halves(ViewGroup screen) {
		int n = 0;
		for (int i = 0; i < screen.getChildCount(); i++) {
			n += screen.getChildAt(i).getClass() == ImageView.class ? 1 : 0;
		}
		return n;
	}
}
