package vn.com.torbero.smartbike.tracking;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

// SKELETON: compile stand-in, to be replaced by its issue
public class RouteRender<T extends ClusterItem> extends DefaultClusterRenderer<T> {
    public RouteRender(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
    }
}
