/*
 * Shows the event-view settings screen and keeps it in step with the shared Preferences object.
 * onCreate inflates the preference XML, takes the shared instance and seeds every widget from it,
 * registering this activity as each widget's change listener. Each change the user makes is
 * written straight into that object by onPreferenceChange. onPause then serializes the whole
 * object to a file in the cache directory, so edits reach disk only when the screen leaves the
 * foreground.
 */
package com.valvito.optima;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valvito.optima.beans.Preferences;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class MyProfileEventViewPrefActivity extends SherlockPreferenceActivity implements
Preference.OnPreferenceChangeListener {
	
	/**
	 * Shared instance from Preferences.getInstance(); the handlers below mutate it in place rather
	 * than a copy.
	 */
	private Preferences preferences;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.my_profile_events);
		this.getSupportActionBar().setIcon(R.drawable.ic_action_arrow_left_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Util.d(this, "My Profile - Events Created");
		
		// Get an instance of the Preferences
		preferences = Preferences.getInstance();
		// Must run after addPreferencesFromResource, because findPreference only finds widgets
		// once the XML is inflated, and after the field is set, or the getters throw
		// NullPointerException.
		setDefaultsPreferencesValues();
	}
	
	/**
	 * Set the default values for each preference (UI)
	 */
	private void setDefaultsPreferencesValues() {
		//Events View Settings - Events Per Page
		ListPreference eventsPerPagePreference = (ListPreference)findPreference("events_per_page");
		// Turns a page size into a list position, assuming sizes are multiples of ten listed in
		// order: 10 gives 0, 20 gives 1 and 30 gives 2. The list's entries must follow that
		// layout.
		eventsPerPagePreference.setValueIndex(preferences.getEventsPerPage()/10 - 1);
		eventsPerPagePreference.setOnPreferenceChangeListener(this);
		// The key strings here must match both the XML and the branches in onPreferenceChange, or
		// findPreference returns null and the cast or setter fails.
		CheckBoxPreference criticalPreference = (CheckBoxPreference) findPreference("events_critical");
		criticalPreference.setChecked(preferences.getEvent_IsCriticalEnabled());
		criticalPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference majorPreference = (CheckBoxPreference) findPreference("events_major");
		majorPreference.setChecked(preferences.getEvent_IsMajorEnabled());
		majorPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference minorPreference = (CheckBoxPreference) findPreference("events_minor");
		minorPreference.setChecked(preferences.getEvent_IsMinorEnabled());
		minorPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference warningPreference = (CheckBoxPreference) findPreference("events_warning");
		warningPreference.setChecked(preferences.getEvent_IsWarningEnabled());
		warningPreference.setOnPreferenceChangeListener(this);	
		CheckBoxPreference infoPreference = (CheckBoxPreference) findPreference("events_info");
		infoPreference.setChecked(preferences.getEvent_IsInfoEnabled());
		infoPreference.setOnPreferenceChangeListener(this);	
		CheckBoxPreference pendingPreference = (CheckBoxPreference) findPreference("pending");
		pendingPreference.setChecked(preferences.getEvent_IsPendingEnabled());
		pendingPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference acknowledgedPreference = (CheckBoxPreference) findPreference("acknowledged");
		acknowledgedPreference.setChecked(preferences.getEvent_IsAcknowledgedEnabled());
		acknowledgedPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference clearedPreference = (CheckBoxPreference) findPreference("cleared");
		clearedPreference.setChecked(preferences.getEvent_IsClearEnabled());
		clearedPreference.setOnPreferenceChangeListener(this);
				
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		// Returning true lets the framework accept the value and update the widget; returning
		// false for an unknown key rejects the change.
		if(preference.getKey().equals("events_per_page")) {
			String value = String.valueOf(newValue);
			// The list's entry value is parsed as the page size, for example "20" becomes 20,
			// which is the inverse of the index formula above; a non-numeric entry throws
			// NumberFormatException.
			preferences.setEventsPerPage(Integer.parseInt(value));
		} else if(preference.getKey().equals("events_critical")) {
			// Check boxes deliver a Boolean, so the cast holds only while these keys belong to
			// CheckBoxPreferences.
			preferences.setEvent_IsCriticalEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("events_major")) {
			preferences.setEvent_IsMajorEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("events_minor")) {
			preferences.setEvent_IsMinorEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("events_warning")) {
			preferences.setEvent_IsWarningEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("events_info")) {
			preferences.setEvent_IsInfoEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("pending")) {
			preferences.setEvent_IsPendingEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("acknowledged")) {
			preferences.setEvent_IsAcknowledgedEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("cleared")) {
			preferences.setEvent_IsClearEnabled((Boolean)newValue);
		}else {
			result = false;
		}
		
		return result;
	}
	
	
	
    @Override
	protected void onPause() {
		// Saving before super.onPause writes the settings whenever the screen is left, including
		// through the home button.
		savePreferences();
		super.onPause();
	}
    
    /**
     * Called to save the Preferences object in the preferences file.
     */
    public void savePreferences() {
    	try {
			// Overwrites the same cache file that OptimaApplication.loadPreferences reads at
			// start-up; Android may delete cache files on its own.
			FileOutputStream fos = new FileOutputStream(new File(getCacheDir(),Constants.PREFERENCES_FILE));
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(preferences);
				// Closing the object stream flushes the serialized bytes; the finally block still
				// closes the file if writeObject throws.
				os.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// A failed save is only logged, so the in-memory changes last only for the life of the
			// process.
			Util.e(this, "Failed to save preferences!!!");
			e.printStackTrace();
		}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home icon acts as back: finish ends the activity, and the resulting onPause performs
		// the save.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
