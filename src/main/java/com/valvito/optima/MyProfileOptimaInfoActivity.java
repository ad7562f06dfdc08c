/*
 * Shows the server-information settings screen. It displays the host as a read-only summary, edits
 * the auto-update interval and the connection timeout, and offers a confirmed "delete all
 * favorites" action. All values live in the shared Preferences object, which the list listeners
 * and the dialog modify in place. onPause then serializes that object to the cache file, so a
 * deletion or a new interval is saved only when the screen is paused.
 */
package com.valvito.optima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.appmsg.AppMsg;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class MyProfileOptimaInfoActivity extends SherlockPreferenceActivity
implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Shared instance from Preferences.getInstance(); the listeners and deleteAllFavorites change
	 * it in place.
	 */
	private Preferences preferences;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.my_profile_optima_info);
		this.getSupportActionBar().setIcon(R.drawable.ic_action_arrow_left_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Util.d(this, "My Profile - Optima Info Created");
		
		preferences = Preferences.getInstance();
		
		//host
		Preference preference = findPreference("optima_host");
		// The host appears only as summary text; there is no listener, so it cannot be edited
		// here.
		preference.setSummary(preferences.getHostName());
		//delete favorites
		Preference fav_preference = findPreference("delete_favorites");
		fav_preference.setOnPreferenceClickListener(this);
		//optima info settings - auto update
		ListPreference updatePreference = (ListPreference)findPreference("auto_update");
		// Maps the stored interval to a list position: SECONDS_60 gives 0, MINUTES_2 gives 1 and
		// MINUTES_5 gives 2. Any other value leaves the widget at its XML or previously stored
		// selection.
		if( preferences.getRefreshTimeInterval() == Constants.UPDATE_INTERVAL.SECONDS_60) {
			updatePreference.setValueIndex(0);
		} else if(preferences.getRefreshTimeInterval() == Constants.UPDATE_INTERVAL.MINUTES_2) {
			updatePreference.setValueIndex(1);
		} else if(preferences.getRefreshTimeInterval() == Constants.UPDATE_INTERVAL.MINUTES_5) {
			updatePreference.setValueIndex(2);
		}
		updatePreference.setOnPreferenceChangeListener(this);
		//optima info settings - connection timeout
		ListPreference connectionPreference = (ListPreference)findPreference("connection_timeout");
		// Same mapping for the timeout: 300000 gives position 0, 600000 gives 1 and 1800000 gives
		// 2. These constants must match the ones written in onPreferenceChange.
		if( preferences.getConnectionTimeout() == 300000) {
			connectionPreference.setValueIndex(0);
		} else if(preferences.getConnectionTimeout() == 600000) {
			connectionPreference.setValueIndex(1);
		} else if(preferences.getConnectionTimeout()==  1800000) {
			connectionPreference.setValueIndex(2);
		}
		connectionPreference.setOnPreferenceChangeListener(this);
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = false;
		// Only the delete entry is handled. Returning true marks the click as consumed; other keys
		// return false and fall back to default handling.
		if(preference.getKey().equals("delete_favorites")) {
			showAlert();
			result = true;
		}
		return result;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		if(preference.getKey().equals("auto_update")) {
			// ListPreference delivers its entry value as a String, so equals against "0" to "2"
			// works. An unmatched value changes nothing but is still accepted.
			if(newValue.equals("0")) {
				preferences.setRefreshTimeInterval(Constants.UPDATE_INTERVAL.SECONDS_60);
			} else if(newValue.equals("1")) {
				preferences.setRefreshTimeInterval(Constants.UPDATE_INTERVAL.MINUTES_2);
			} else if(newValue.equals("2")) {
				preferences.setRefreshTimeInterval(Constants.UPDATE_INTERVAL.MINUTES_5);
			}
		} else if(preference.getKey().equals("connection_timeout")) {
			if(newValue.equals("0")) {
				preferences.setTimeout(300000);
			} else if(newValue.equals("1")) {
				preferences.setTimeout(600000);
			} else if(newValue.equals("2")) {
				preferences.setTimeout(1800000);
			}
		} else {
			// Any other key is rejected, so the widget keeps its old value.
			result =  false;
		}
		return result;
	}
	
	public void showAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Delete All Favorites");
		alertDialogBuilder.setMessage("Do you want to delete all your favorites?");
		// Cancelable means back or a tap outside closes the dialog without deleting anything.
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The favorites are cleared only on confirmation; "No" simply cancels the dialog.
				deleteAllFavorites();
			}
		});
		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
    protected void deleteAllFavorites() {
    	// Both collections are cleared in place and null-checked separately, so either one may be
    	// absent. The cleared state is written to disk only by the next savePreferences.
    	if(preferences.getFavorites() != null) {
    		preferences.getFavorites().clear();
    	}
    	if(preferences.getFavoritesId() != null) {
    		preferences.getFavoritesId().clear();
    	}
    	// The confirmation appears as soon as memory is cleared, before anything is saved.
    	AppMsg.makeText(this, "All Favourites Deleted", AppMsg.STYLE_CONFIRM).show();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	protected void onPause() {
		// Saving before super.onPause persists the interval, timeout and any deletion whenever the
		// screen is left.
		savePreferences();
		super.onPause();
	}
    
    public void savePreferences() {
    	try {
			// Writes the whole object over the cache file that the application reloads at
			// start-up.
			FileOutputStream fos = new FileOutputStream(new File(getCacheDir(),Constants.PREFERENCES_FILE));
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(preferences);
				// Closing flushes the serialized data; the finally block still releases the file
				// if writing throws.
				os.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// Failures are only logged; the changes stay in memory for the rest of the process.
			Util.e(this, "Failed to save preferences!!!");
			e.printStackTrace();
		}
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


}
