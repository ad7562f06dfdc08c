/*
 * Shows a splash image, animates in a login form, and signs the user in against a server chosen in
 * the form, opening MainActivity on success. setupViews runs once the layout exists: it wires the
 * validators, jumps straight to MainActivity when a stored auth token exists, and starts the
 * splash wait, which then chains the logo and form animations. A valid button press runs login off
 * the UI thread, and its outcome returns through the UI-thread methods completeLogin or showAlert.
 * mProgress is shared by startProgress, completeLogin and the retry button of showAlert.
 */
package com.valvito.optima;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.beans.Result;
import com.valvito.optima.connection.OptimaServer;
import com.valvito.optima.connection.OptimaServerImpl;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;
import com.valvito.optima.util.libs.ActivitySplitAnimationUtil;

import java.io.IOException;

import org.json.JSONException;

/**
 * Login to the Optima Server
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends SherlockActivity {

	@ViewById Button loginButton;

	@ViewById EditText loginUrl;

	@ViewById EditText loginId;

	@ViewById EditText loginPassword;

	@ViewById ImageView loginLogo;

	@ViewById ImageView splashScreenImage;

	@ViewById LinearLayout loginLayout;
	
	/**
	 * A String constant containing the task name
	 */
	static final String waitOnSplashScreenTaskId = "8812979000198668167L";

	private Preferences preferences;

	private Form mForm;

	ProgressDialog mProgress;

	private boolean mActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupViews reads preferences for the stored token, so it must be assigned here in
		// onCreate, before the views are wired.
		preferences = Preferences.getInstance();
	}
	
	@AfterViews
	void setupViews()
	{
		Typeface tf = Typeface.createFromAsset(getAssets(),	"fonts/Znikomit.otf");
		loginUrl.setTypeface(tf, Typeface.BOLD);
		loginId.setTypeface(tf, Typeface.BOLD);
		loginPassword.setTypeface(tf, Typeface.BOLD);
		
		Validate urlValidate = new Validate(loginUrl); 
		Validate idValidate = new Validate(loginId); 
		Validate passValidate = new Validate(loginPassword); 
		
		urlValidate.addValidator(new NotEmptyValidator(this, R.string.login_url_error));
		idValidate.addValidator(new NotEmptyValidator(this, R.string.login_id_error));
		passValidate.addValidator(new NotEmptyValidator(this, R.string.login_password_error));
		
		mForm = new Form(); 
		mForm.addValidates(urlValidate);
		mForm.addValidates(idValidate);
		mForm.addValidates(passValidate);
		
		// A stored token only starts MainActivity and finishes this activity; the splash wait
		// below is still started either way.
		if(preferences.getAuthToken() != null)
		{
			completeLoginWithStoredToken();
		}
		
		waitOnSplashScreen();
	}

	@Background
	void waitOnSplashScreen()
	{
		// Sleeping here on a background thread keeps the UI responsive during the splash; an
		// interrupt is logged and the animations still start.
		try {
			Thread.sleep(Constants.SPLASH_SCREEN_LENGTH);
		} catch (InterruptedException e) {
			Util.e(this, e.getMessage());
			e.printStackTrace();			
		}			
		
		runAnimations();
	}

	@Click void loginButton() {
		// login runs only when all three fields pass their not-empty checks; failing fields get
		// the messages set in setupViews.
		if(mForm.validate())
		{
			login(); 
		}
	}


	@UiThread
	void startProgress() {
		// A new dialog is built on each attempt, replacing mProgress, which completeLogin or the
		// alert's retry button later dismiss.
		mProgress = new ProgressDialog(this);
		mProgress.setTitle(null);
		mProgress.setCancelable(true);
		mProgress.setIndeterminate(false);
		mProgress.setMessage("Logging In");
		mProgress.show();
	}

	@Background
	void login() {


		// Because startProgress is posted to the UI thread, the dialog may appear only after the
		// lines below have begun.
		startProgress();

		String url = loginUrl.getText().toString();
		String user = loginId.getText().toString();
		String pass = loginPassword.getText().toString();


		String errorTrace = null;
		Result authResult = null;

		// A URL of only spaces, such as "   ", reaches the else branch and gets an alert instead
		// of being saved as the host.
		if(url != null && !url.trim().equals(""))
		{
			preferences.setHostName(url);
		}
		else
		{
			showAlert("URL cannot be white spaces", "", "Exit", "Retry", null);
			return;
		}
		
		// The server object is built after the host name is stored, and the finally block closes
		// its connection whatever the outcome.
		OptimaServer optimaServer = new OptimaServerImpl(this);

		
		try {
			authResult = optimaServer.getAuthToken(user, pass);
		} catch (IllegalStateException e) {
			Util.e(this, "AuthToken IllegalStateException!");
			errorTrace = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			Util.e(this, "AuthToken IOException!");
			errorTrace = e.getMessage();
			e.printStackTrace();

			// For a URL of "demo.host", the message "Connect to /demo.host:443 timed out" becomes
			// a failed Result with a readable message; any other IOException leaves authResult
			// null.
			if(("Connect to /" + url + ":443 timed out").equals(errorTrace))
			{
				authResult = new Result();
				authResult.setMessage("Unable to connect to the server " + url + ". Please check the network connectivity");
				authResult.setSuccess(false);
			}
		} catch (JSONException e) {
			Util.e(this, "AuthToken JSONException!");
			errorTrace = e.getMessage();
			e.printStackTrace();
		} finally {
			if(!optimaServer.isConnectionClosed())
			{
				optimaServer.closeConnection();
			}
		}


		// A null result means an exception gave no Result, so a generic alert is shown; a returned
		// but unsuccessful Result shows the server's message and trace.
		if (authResult != null)
		{			
			
			if (authResult.isSuccess())
			{
				completeLogin();
			}
			else
			{
				showAlert(authResult.getMessage(), authResult.getTrace(), "Exit", "Retry", null);
			}
		}
		else
		{
			// Login failed for some unknown reason.
			Util.e(this, "Login Failed: " + errorTrace);
			showAlert("Login Failed", null, "Exit", "Retry", null);
		}
	}


	@UiThread
	void completeLogin() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}

		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		// On API 11 or later the split animation helper starts MainActivity with the
		// doSplitAnimation extra set; older versions get a plain start.
		if (Build.VERSION.SDK_INT >= 11)
		{
			intent.putExtra("doSplitAnimation", true);
			ActivitySplitAnimationUtil.startActivity(this, intent);
		}
		else
		{
			startActivity(intent);
		}
		// finish() the LoginActivity.
		finish();
	}
	
	@UiThread
	void completeLoginWithStoredToken() {		
		// Unlike completeLogin, no progress dialog is dismissed here and no split animation is
		// used.
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		
		// finish() the LoginActivity.
		finish();
	}


	@UiThread
	void runAnimations() {

		Animation translateAnimation = AnimationUtils.loadAnimation(this, R.anim.translate);
		translateAnimation.reset();
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			// The logo replaces the splash image as soon as the slide starts, and the form's fade
			// is chained to its end.
			@Override
			public void onAnimationStart(Animation animation) {
				loginLogo.setVisibility(View.VISIBLE);
				splashScreenImage.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runOtherAnimations();
			}
		});
		loginLogo.clearAnimation();
		loginLogo.startAnimation(translateAnimation);

	}

	void runOtherAnimations() {
		// Called from the slide listener on the UI thread; the form is made visible only when the
		// fade ends.
		Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
		fadeAnimation.reset();
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				loginLayout.setVisibility(View.VISIBLE);
			}
		});
		loginLayout.clearAnimation();
		loginLayout.startAnimation(fadeAnimation);
	}




	@UiThread
	void showAlert(String title, String message, String positiveButton, String negativeButton, Boolean cancelable)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(title);

		// only override the default cancelable state when one is given
		if(cancelable != null)
		{
			alertDialogBuilder.setCancelable(cancelable);
		}

		// positive button, close the activity
		alertDialogBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				finish();
			}
		});

		// negative button is retry, dismiss the dialog
		if(negativeButton != null)
		{
			alertDialogBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					if (mProgress != null && mProgress.isShowing()) {
						mProgress.dismiss();
					}
				}
			});
		}

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
}
