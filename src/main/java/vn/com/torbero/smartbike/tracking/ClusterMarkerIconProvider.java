package vn.com.torbero.smartbike.tracking;

import android.content.res.Resources;

import com.google.android.gms.maps.model.BitmapDescriptor;

// SKELETON: compile stand-in, to be replaced by its issue
public class ClusterMarkerIconProvider {
    public ClusterMarkerIconProvider(Resources resources) {
    }

    public BitmapDescriptor getClusterMarkerIcon(int clusterSize) {
        return null;
    }
}
