// Stand-in for Clusterkraf's OnMarkerClickDownstreamListener: told of a click on a cluster's marker.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {

	boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
