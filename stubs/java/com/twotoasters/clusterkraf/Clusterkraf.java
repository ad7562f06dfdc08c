// Stand-in for the Clusterkraf library (not served): joins points closer on screen than the pixel
// distance into one marker, clusters again when the camera moves, and hands info-window clicks on.
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class Clusterkraf implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener {

	private final GoogleMap mMap;
	private final Options mOptions;
	private final ArrayList<InputPoint> mPoints;
	private final HashMap<Marker, ClusterPoint> mClusters = new HashMap<Marker, ClusterPoint>();

	public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
		mMap = map;
		mOptions = options;
		mPoints = new ArrayList<InputPoint>(points);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		cluster();
	}

	/** Removes its markers and points. */
	public void clear() {
		mPoints.clear();
		removeMarkers();
	}

	private void removeMarkers() {
		for (Marker marker : mClusters.keySet()) {
			marker.remove();
		}
		mClusters.clear();
	}

	private void cluster() {
		removeMarkers();
		Projection projection = mMap.getProjection();
		ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
		for (InputPoint point : mPoints) {
			Point p = projection.toScreenLocation(point.getMapPosition());
			ClusterPoint cluster = null;
			for (int i = 0; i < clusters.size() && cluster == null; i++) {
				if (clusters.get(i).isCloserThan(p, mOptions.mPixelDistanceToJoinCluster)) {
					cluster = clusters.get(i);
				}
			}
			if (cluster == null) {
				cluster = new ClusterPoint(p);
				clusters.add(cluster);
			}
			cluster.add(point);
		}
		for (ClusterPoint cluster : clusters) {
			MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
			if (mOptions.mMarkerOptionsChooser != null) {
				mOptions.mMarkerOptionsChooser.choose(markerOptions, cluster);
			}
			mClusters.put(mMap.addMarker(markerOptions), cluster);
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Reclusters at once, without the real library's animated marker transitions.
		cluster();
	}

	/** A click on a cluster of several points zooms to them. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		ClusterPoint cluster = mClusters.get(marker);
		if (cluster == null) {
			return false;
		}
		if (cluster.size() > 1) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBounds(), 0));
			return true;
		}
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		ClusterPoint cluster = mClusters.get(marker);
		if ((cluster != null) && (mOptions.mOnInfoWindowClickDownstreamListener != null)) {
			mOptions.mOnInfoWindowClickDownstreamListener.onInfoWindowClick(marker, cluster);
		}
	}
}
