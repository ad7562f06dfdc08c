// Stand-in for Clusterkraf's MarkerOptionsChooser: sets up the marker of a cluster.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {

	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
