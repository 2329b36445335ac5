package vn.com.torbero.smartbike.tracking;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

/**
 * Clusters devices by distance with the maps-utils rule: the devices in a 100 dp square around a
 * device, at the current zoom, join its cluster, and the cluster sits on that device's position,
 * which DevicesRender.getClusterItem looks for.
 */
public class CustomNonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T> {
}
