// Stand-in for ActionBarSherlock's maps plug-in SherlockMapFragment (not served): a SherlockFragment
// whose view is the stand-in MapView and whose getMap() gives its GoogleMap (null without a view).
package com.actionbarsherlock.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

public class SherlockMapFragment extends SherlockFragment {

	private MapView mMapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMapView = new MapView(getActivity());
		return mMapView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mMapView = null;
	}

	public GoogleMap getMap() {
		return mMapView == null ? null : mMapView.getMap();
	}
}
