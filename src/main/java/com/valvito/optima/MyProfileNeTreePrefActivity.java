/*
 * Shows the settings screen for the network-element tree: one sort-order list and check boxes for
 * the counts the tree shows. onCreate inflates the XML, takes the shared Preferences object and
 * copies its values into the widgets, registering this activity as their listener.
 * onPreferenceChange writes each user change back into that object. onPause serializes the object
 * to the preferences file in the cache directory, so nothing reaches disk until the screen is
 * paused.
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

public class MyProfileNeTreePrefActivity extends SherlockPreferenceActivity implements
Preference.OnPreferenceChangeListener {

	/**
	 * Shared instance from Preferences.getInstance(); all edits go directly into it.
	 */
	private Preferences preferences;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.my_profile_ne_tree);
		this.getSupportActionBar().setIcon(R.drawable.ic_action_arrow_left_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		Util.d(this, "My Profile - NE Tree Created");
		
		// Get an instance of the Preferences
		preferences = Preferences.getInstance();
		// Needs the inflated hierarchy and the preferences field, so it must follow both steps
		// above.
		setDefaultsPreferencesValues();
	}
	
	/**
	 * Sets the UI to match the users preferences selection
	 */
	private void setDefaultsPreferencesValues() {
		//Network Elements Tree Settings - NE Tree Sorting
		ListPreference neTreeSortingPreference = (ListPreference)findPreference("ne_tree_sorting");
		// The stored sort value is used directly as the list position, so each
		// Constants.ListSorting value must equal its list index (0 to 3), in the order used by
		// onPreferenceChange.
		neTreeSortingPreference.setValueIndex(preferences.getNeTreeSortingCheckedItem());
		neTreeSortingPreference.setOnPreferenceChangeListener(this);
		//Network Elements Tree Settings - NE Tree Content
		CheckBoxPreference alarmsCheckBoxPreference = (CheckBoxPreference) findPreference("ne_tree_total_alarms_count");
		alarmsCheckBoxPreference.setChecked(preferences.getNe_tree_IsTotalAlarmsEnabled());
		alarmsCheckBoxPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference criticalPreference = (CheckBoxPreference) findPreference("critical");
		criticalPreference.setChecked(preferences.getNe_tree_IsCriticalEnabled());
		criticalPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference majorPreference = (CheckBoxPreference) findPreference("major");
		majorPreference.setChecked(preferences.getNe_tree_IsMajorEnabled());
		majorPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference minorPreference = (CheckBoxPreference) findPreference("minor");
		minorPreference.setChecked(preferences.getNe_tree_IsMinorEnabled());
		minorPreference.setOnPreferenceChangeListener(this);
		CheckBoxPreference warningPreference = (CheckBoxPreference) findPreference("warning");
		warningPreference.setChecked(preferences.getNe_tree_IsWarningEnabled());
		warningPreference.setOnPreferenceChangeListener(this);	
		CheckBoxPreference infoPreference = (CheckBoxPreference) findPreference("info");
		infoPreference.setChecked(preferences.getNe_tree_IsInfoEnabled());
		infoPreference.setOnPreferenceChangeListener(this);	
	}
	
	/**
	 * This method performs the POJO updates to the users selected preferences
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		// Returning true accepts the new value into the widget; an unrecognised key returns false
		// and rejects it.
		if(preference.getKey().equals("ne_tree_sorting")) {
			String value = String.valueOf(newValue);
			// The list sends its entry value as a string: "0" to "3" select the four sort orders.
			// Any other string leaves the stored order unchanged but still returns true, so the
			// widget and the object can disagree.
			if(value.equals("0")) {
				preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.ALPHABETICAL_ASCENDING);
			} else if (value.equals("1")) {
				preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.ALPHABETICAL_DESCENDING);
			} else if (value.equals("2")) {
				preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.HIGHEST_CRITICALITY);
			} else if (value.equals("3")) {
				preferences.setNeTreeSortingCheckedItem(Constants.ListSorting.TOTAL_ALARMS_COUNT);
			}
		} else if(preference.getKey().equals("critical")) {
			// The cast to Boolean relies on these keys being check boxes, which deliver a Boolean
			// newValue.
			preferences.setNe_tree_IsCriticalEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("major")) {
			preferences.setNe_tree_IsMajorEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("minor")) {
			preferences.setNe_tree_IsMinorEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("warning")) {
			preferences.setNe_tree_IsWarningEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("info")) {
			preferences.setNe_tree_IsInfoEnabled((Boolean)newValue);
		} else if(preference.getKey().equals("ne_tree_total_alarms_count")) {
			preferences.setNe_tree_IsTotalAlarmsEnabled((Boolean)newValue);
		}else {
			result = false;
		}
		
		return result;
	}
	
    @Override
	protected void onPause() {
		// Saving before super.onPause ensures every way of leaving the screen writes the changes.
		savePreferences();
		super.onPause();
	}
    
    /**
     * Called to save the Preferences object in the preferences file.
     */
    public void savePreferences() {
    	try {
			// Same file and format as the other settings screens; each save replaces the whole
			// object.
			FileOutputStream fos = new FileOutputStream(new File(getCacheDir(),Constants.PREFERENCES_FILE));
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(preferences);
				// Closing the object stream flushes it; the finally block releases the file even
				// if serialization fails.
				os.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// Errors are only logged, so unsaved edits survive only while the process lives.
			Util.e(this, "Failed to save preferences!!!");
			e.printStackTrace();
		}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing here triggers onPause, which saves the settings.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


}
