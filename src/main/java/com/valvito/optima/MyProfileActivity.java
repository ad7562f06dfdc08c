package com.valvito.optima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valvito.optima.adapters.MyProfileArrayAdapter;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class MyProfileActivity extends SherlockListActivity implements AdapterView.OnItemClickListener {
	private Preferences preferences;
	/** UI ELEMENTS */
	private ListView mListView;
	private Button mLogoutButton;
	private Button mDefaultPrefButton;
	private TextView mVersionTextView;
	public static final String[] PREFERENCES_TABS = { "Optima Info", "NE Tree Preferences", "Event View Preferences" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_listview);
		getSupportActionBar().setIcon(R.drawable.ic_action_arrow_left_white);
		getSupportActionBar().setHomeButtonEnabled(true);

		preferences = Preferences.getInstance();

		/** The Custom Footer View in ListView */
		LinearLayout listFooterView = (LinearLayout) getLayoutInflater().inflate(R.layout.my_profile_listview_footer, null);
		mListView = getListView();
		mListView.addFooterView(listFooterView);
		mListView.setAdapter(new MyProfileArrayAdapter(this, Arrays.asList(PREFERENCES_TABS)));

		mListView.setOnItemClickListener(this);

		mLogoutButton = (Button) findViewById(R.id.logout_button);
		mLogoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLogoutAlert();
			}
		});

		mVersionTextView = (TextView) findViewById(R.id.error_message2);
		mVersionTextView.setText("Version: 1.0.1");

		mDefaultPrefButton = (Button) findViewById(R.id.default_preferences_button);
		mDefaultPrefButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDefaultPrefAlert();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void logout() {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		Intent i = new Intent();
		switch (position) {
			case 0: {
				i.setClass(this, MyProfileOptimaInfoActivity.class);
				startActivity(i);
				break;
			}
			case 1: {
				i.setClass(this, MyProfileNeTreePrefActivity.class);
				startActivity(i);
				break;
			}
			case 2: {
				i.setClass(this, MyProfileEventViewPrefActivity.class);
				startActivity(i);
				break;
			}

		}

	}

	@Override
	protected void onPause() {
		savePreferences();
		super.onPause();
	}

	/**
	 * Serializes our preferences objects so we can load them later
	 */
	public void savePreferences() {
		try {
			FileOutputStream fos = new FileOutputStream(new File(
					getCacheDir(), Constants.PREFERENCES_FILE));
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(preferences);
				os.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Util.e(this, "Failed to save preferences!!!");
			e.printStackTrace();
		}
	}

	/** Shows the Logout Alert Dialog */
	public void showLogoutAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Logout");

		// set dialog message
		alertDialogBuilder
				.setMessage("Do you want to logout of the optima application?")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						preferences.setAuthToken(null);
						preferences.setHostName(null);
						MainActivity.closeActivity = 1;
						MyProfileActivity.this.finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/** Shows the Default Preferences Alert Dialog */
	public void showDefaultPrefAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Default Preferences");

		// set dialog message
		alertDialogBuilder
				.setMessage("Do you want to reset to default preferences?")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						/** remove all preferences except for ones needed to log in like authenication token */
						Preferences newPreferences = new Preferences();
						newPreferences.setAuthToken(preferences.getAuthToken());
						newPreferences.setHostName(preferences.getHostName());
						Preferences.setInstance(newPreferences);
						preferences = newPreferences;
						savePreferences();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
}
