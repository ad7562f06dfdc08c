/*
 * At process start, replaces the shared Preferences instance with the object deserialized from the
 * cache file that the settings screens write. If loading fails, the instance obtained beforehand
 * is installed again instead.
 */
package com.valvito.optima;

import android.app.Application;

import com.valvito.optima.beans.Preferences;
import com.valvito.optima.util.Constants;
import com.valvito.optima.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class OptimaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		//Instantiate the Preferences Object
		Preferences preferences = Preferences.getInstance();
		Util.d(this, "Before Preferences: " + preferences);
		try {
			// If loadPreferences throws, this assignment never happens, so the earlier getInstance
			// object is kept.
			preferences = loadPreferences();
		} catch (FileNotFoundException e) {
			// A missing file is expected before the first save and is logged without a stack
			// trace.
			Util.e(this, "Failed reading Preferences - File not found!!!");
		} catch (IOException e) {
			Util.e(this, "Failed reading preferences!!!");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Util.e(this, "Failed reading preferences!!!");
			e.printStackTrace();
		}
		
		Util.d(this, "After Preferences: " + preferences);
		
		Preferences.setInstance(preferences);
		Util.d(this, "Preferences: " + Preferences.getInstance());
	}
	
	@Override
	public void onLowMemory() {
		Util.w(this, "Running on low memory!!!");
		super.onLowMemory();
	}
	
	/**
	 * Called to load the Preferences object from the preferences file.
	 */
	public Preferences loadPreferences() throws FileNotFoundException, IOException, ClassNotFoundException {
		// Reads the file written by each settings screen's savePreferences; when it is absent,
		// this throws FileNotFoundException to onCreate.
		FileInputStream fis = new FileInputStream(new File(getCacheDir(),Constants.PREFERENCES_FILE));
		try {
			ObjectInputStream is = new ObjectInputStream(fis);
			Preferences preferences = (Preferences)is.readObject();
			is.close();
			return preferences;
		} finally {
			// The finally block closes the file even when readObject fails.
			fis.close();
		}
	}

}
