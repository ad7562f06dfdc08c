// Stand-in for Clusterkraf's Options: how close points join and who is told of clicks.
package com.twotoasters.clusterkraf;

public class Options {

	int mPixelDistanceToJoinCluster;
	MarkerOptionsChooser mMarkerOptionsChooser;
	OnInfoWindowClickDownstreamListener mOnInfoWindowClickDownstreamListener;

	public void setPixelDistanceToJoinCluster(int pixelDistance) {
		mPixelDistanceToJoinCluster = pixelDistance;
	}

	public void setZoomToBoundsAnimationDuration(int duration) {
		// the stand-in map's camera moves at once
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) {
		mMarkerOptionsChooser = chooser;
	}

	public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener listener) {
		mOnInfoWindowClickDownstreamListener = listener;
	}
}
