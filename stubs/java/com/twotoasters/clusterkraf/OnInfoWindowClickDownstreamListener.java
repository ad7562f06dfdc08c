// Stand-in for Clusterkraf's OnInfoWindowClickDownstreamListener: told of a click on a cluster's info window.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnInfoWindowClickDownstreamListener {

	boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
