// Stand-in for Google Maps v2's UiSettings: keeps the gesture setting.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mAllGesturesEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		mAllGesturesEnabled = enabled;
	}
}
