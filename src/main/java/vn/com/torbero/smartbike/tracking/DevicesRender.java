/*
 * Draws the clustered map items as markers on a Google Map. Single items appear as status flags
 * carrying the device name, and groups of more than one appear as size icons. Each new cluster set
 * goes to ViewModifier, which keeps only the latest one and runs a RenderTask on a worker thread.
 * That task diffs the set against the last render and queues marker creations, removals and
 * animations into a MarkerModifier, which drains them on the main thread, blocking between phases
 * with waitUntilFree. SelectedMarker tracks the one item whose info window is open, and the render
 * callbacks move it to its new marker or hide it. Clicking a cluster opens a popup list whose
 * chosen item gets the info window built by infoWindowAdapter.
 */
package vn.com.torbero.smartbike.tracking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.adapter.ClusterDeviceAdapter;
import vn.com.torbero.smartbike.fragment.FragmentMap;
import vn.com.torbero.smartbike.model.AddressStatus;
import vn.com.torbero.smartbike.model.Device;
import vn.com.torbero.smartbike.model.RoadMap;
import vn.com.torbero.smartbike.task.LoadAddressTask;
import vn.com.torbero.smartbike.util.Util;
import vn.com.torbero.smartbike.widget.NaturalTextView;

/**
 * Replaces the base renderer's onClustersChanged path with its own queues, marker bookkeeping and
 * animations, so the selection can be kept in step with each rendered marker. Items are cast to
 * RoadMap in several methods, so in practice T is RoadMap.
 */
public class DevicesRender<T extends ClusterItem> extends DefaultClusterRenderer<T> {
    private static final String TAG = "DevicesRender";

    /**
     * Clusters no larger than this size are displayed as individual markers.
     */
    private static final int MIN_CLUSTER_SIZE = 1;

    /**
     * Public, static and mutable, so one assignment affects every renderer. It defaults to true
     * only from API 11, where ValueAnimator exists, and every animation branch in RenderTask
     * checks it.
     */
    public static boolean SHOULD_ANIMATE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

    /**
     * One decelerating interpolator shared by all AnimationTask instances, so markers slow down as
     * they reach their targets.
     */
    private static final TimeInterpolator ANIMATION_INTERP = new DecelerateInterpolator();

    private final GoogleMap mGoogleMap;
    private final ClusterManager<T> mClusterManager;
    private ClusterManager.OnClusterClickListener<T> mClickListener;
    private ClusterManager.OnClusterInfoWindowClickListener<T> mInfoWindowClickListener;
    private ClusterManager.OnClusterItemClickListener<T> mItemClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> mItemInfoWindowClickListener;

    /**
     * The only selection state. Render callbacks, click listeners and the info window adapter all
     * read it, so its fields are cleared together in hide().
     */
    private DevicesRender<T>.SelectedMarker mSelectedMarker;

    /**
     * Markers placed by the last completed render. RenderTask treats this set as the removal
     * candidates and replaces it with the newly built set when it finishes.
     */
    private Set<DevicesRender.MarkerWithPosition> mMarkers = new HashSet<>();
    /**
     * Cluster set of the last completed render. It is null before the first render, and when a new
     * set equals it the render is skipped.
     */
    private Set<? extends Cluster<T>> mClusters;
    /**
     * Zoom of the last completed render, starting at 0. RenderTask compares it with the current
     * zoom to choose between zoom-in and zoom-out animations.
     */
    private float mZoom;
    private ClusterMarkerIconProvider mClusterMarkerIconProvider;
    private Context mContext;
    /**
     * Two-way item-to-marker map for individual item markers only. It lets an item keep its marker
     * across renders and lets a clicked marker be mapped back to its item.
     */
    private DevicesRender.MarkerCache<T> mMarkerCache = new DevicesRender.MarkerCache<>();
    /**
     * Cluster marker to cluster, filled when a cluster marker is created and used by showDevices
     * to list the items behind a clicked cluster.
     */
    private Map<Marker, Cluster<T>> mMarkerToCluster = new HashMap<>();
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the renderer.
     */
    private final DevicesRender<T>.ViewModifier mViewModifier = new ViewModifier();

    private RoadMap mInfoLocation;
    private FragmentMap mFragmentMap;

    /**
     * Returns null when nothing is selected, since hide() clears roadMap.
     */
    public RoadMap getSelectedRoadMap() {
        return mSelectedMarker.roadMap;
    }

    public Marker getSelectedMarker() {
        return mSelectedMarker.marker;
    }

    public RoadMap getDeviceInfoWindow() {
        return mInfoLocation;
    }

    public GoogleMap getMap() {
        return mGoogleMap;
    }


    /**
     * The selected item, the marker showing its info window, and the cluster it was picked from.
     * The cluster is null when the item was clicked as its own marker. The render callbacks use
     * that null or non-null cluster to decide how to carry the selection over.
     */
    private class SelectedMarker {
        RoadMap roadMap = null;
        Marker marker = null;
        Cluster<T> cluster = null;

        SelectedMarker() {
        }

        public void set(RoadMap roadMap, Marker marker, Cluster<T> cluster) {
            this.roadMap = roadMap;
            this.marker = marker;
            this.cluster = cluster;
        }

        /**
         * Closes the window of the marker passed in, which may differ from the stored one, before
         * clearing the selection.
         */
        public void hide(Marker marker) {
            marker.hideInfoWindow();
            hide();
        }


        /**
         * Clearing all three fields stops later render callbacks from reopening the window, since
         * each of them returns early when marker or roadMap is null.
         */
        public void hide() {
            if (marker != null) {
                Log.e(TAG, "truely hide");
                marker.hideInfoWindow();
            }
            roadMap = null;
            marker = null;
            cluster = null;
        }

        /**
         * set must come before showInfoWindow, because infoWindowAdapter fills the window from
         * mSelectedMarker.roadMap, not from the marker argument.
         */
        public void show(RoadMap roadMap, Marker marker, Cluster<T> cluster) {
            set(roadMap, marker, cluster);
            marker.showInfoWindow();
        }

        /**
         * Reopens the stored marker's window after a re-render has swapped in a new marker object.
         */
        public void show() {
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * mContext comes from the fragment, not from the context argument, which only goes to the base
     * class. The cluster manager's algorithm is replaced with a pre-caching wrapper around the
     * custom distance-based algorithm.
     */
    public DevicesRender(FragmentMap fragmentMap, Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
        mGoogleMap = map;
        mClusterManager = clusterManager;
        mFragmentMap = fragmentMap;
        mContext = mFragmentMap.getContext();
        mClusterMarkerIconProvider = new ClusterMarkerIconProvider(mFragmentMap.getResources());
        mSelectedMarker = new SelectedMarker();
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<T>(new CustomNonHierarchicalDistanceBasedAlgorithm<T>()));

    }

    @Override
    public void onAdd() {
        // Item markers: a click looks up the item through the reverse cache and makes it the
        // selection with no cluster.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Uses the Marker overload of MarkerCache.get, which returns the item. It yields
                // null for markers this cache did not create.
                RoadMap roadMap = (RoadMap) mMarkerCache.get(marker);
                if (roadMap != null) {
                    mSelectedMarker.show(roadMap, marker, null);
                }
                // Returning true consumes the click, so the map skips its own centring and window
                // opening; the window is opened through SelectedMarker instead.
                return true;
            }
        });
        mClusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.d(TAG, "Marker onInfoWindowClick");
                mSelectedMarker.hide(marker);
            }
        });
        // Cluster markers: a click drops any current selection, then lists the cluster's items in
        // a popup.
        mClusterManager.getClusterMarkerCollection().setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Log.d(TAG, "ClusterMarker click");
                        mSelectedMarker.hide(marker);
                        showDevices(mFragmentMap, marker);
                        return true;
                    }
                });

        // This adapter is set on the map itself, so it builds the window for every marker,
        // including cluster markers opened from the popup.
        getMap().setInfoWindowAdapter(infoWindowAdapter);
        getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.d(TAG, "onInfoWindowClick");
                mSelectedMarker.hide(marker);
            }
        });
        // Tapping empty map clears the selection and closes its window.
        getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng point) {
                Log.e(TAG, "map click");
                mSelectedMarker.hide();
            }
        });


    }

    @Override
    public void onRemove() {
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        mClusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // With MIN_CLUSTER_SIZE 1, a cluster of 2 becomes a cluster icon, while a cluster of 1 is
        // drawn as its item's own marker.
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        mViewModifier.queue(clusters);
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        this.mClickListener = listener;
    }

    @Override
    public void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<T> listener) {
        this.mInfoWindowClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        this.mItemInfoWindowClickListener = listener;
    }

    private static double distanceSquared(Point a, Point b) {
        // Squared Euclidean distance in projected units. Callers only compare values, so no square
        // root is needed. Example: (0,0) to (3,4) gives 25.
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }


    /**
     * Returns the candidate nearest to point whose squared distance is below 10000, or null when
     * there are no candidates or none is that close. Example: squared distances 20000 and 400 pick
     * the second point; 12000 and 15000 give null, so the caller creates or removes without
     * animation.
     */
    private static Point findClosestCluster(List<Point> markers, Point point) {
        if (markers == null || markers.isEmpty()) return null;

        double minDistance = 10000;
        Point closest = null;
        for (Point candidate : markers) {
            double distanceSquared = distanceSquared(candidate, point);
            if (distanceSquared < minDistance) {
                closest = candidate;
                minDistance = distanceSquared;
            }
        }
        return closest;
    }

    /**
     * One cluster's share of marker work. It runs on the main thread through MarkerModifier and
     * adds every marker it produces to the newMarkers set shared by the whole render.
     */
    private class CreateMarkerTask {
        private final Cluster<T> cluster;
        private final Set<DevicesRender.MarkerWithPosition> newMarkers;
        /**
         * Null means the marker is placed at its final position with no animation.
         */
        private final LatLng animateFrom;

        public CreateMarkerTask(Cluster<T> c, Set<DevicesRender.MarkerWithPosition> markersAdded, LatLng animateFrom) {
            this.cluster = c;
            this.newMarkers = markersAdded;
            this.animateFrom = animateFrom;
        }

        private void perform(DevicesRender<T>.MarkerModifier markerModifier) {
            // Don't show small clusters. Render the markers inside, instead.
            if (!shouldRenderAsCluster(cluster)) {
                for (T item : cluster.getItems()) {
                    // Reusing the cached marker keeps the same marker for an item across renders.
                    // Its wrapper lands in newMarkers, so RenderTask's removeAll spares it.
                    Marker marker = mMarkerCache.get(item);
                    DevicesRender.MarkerWithPosition markerWithPosition;
                    if (marker == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        // A new marker starts at animateFrom when there is one and is then
                        // animated to the item's position.
                        onBeforeClusterItemRendered(item, markerOptions, animateFrom);
                        marker = mClusterManager.getMarkerCollection().addMarker(markerOptions);
                        markerWithPosition = new DevicesRender.MarkerWithPosition(marker);
                        mMarkerCache.put(item, marker);
                        if (animateFrom != null) {
                            markerModifier.animate(markerWithPosition, animateFrom, item.getPosition());
                        }
                    } else {
                        markerWithPosition = new DevicesRender.MarkerWithPosition(marker);
                    }
                    // Called for both reused and new markers, so a selection made on an individual
                    // item can follow it to a new marker.
                    onClusterItemRendered(item, marker);
                    newMarkers.add(markerWithPosition);
                }
                return;
            }
            // Cluster markers are never reused. Each render adds a fresh one, and the previous one
            // is removed later through markersToRemove.
            MarkerOptions markerOptions = new MarkerOptions();
            onBeforeClusterRendered(cluster, markerOptions, animateFrom);
            Marker marker = mClusterManager.getClusterMarkerCollection().addMarker(markerOptions);

            mMarkerToCluster.put(marker, cluster);
            DevicesRender.MarkerWithPosition markerWithPosition = new DevicesRender.MarkerWithPosition(marker);
            if (animateFrom != null) {
                markerModifier.animate(markerWithPosition, animateFrom, cluster.getPosition());
            }
            onClusterRendered(cluster, marker);
            newMarkers.add(markerWithPosition);
            // Runs after onClusterRendered, which may already have moved the selection onto this
            // cluster's marker.
            hideClusteredInfoWindow(cluster);
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions, LatLng animateFrom) {
        // The icon is the status flag drawn by getFlagIcon. The start position is animateFrom when
        // animating, so the marker appears at the old cluster and slides out.
        markerOptions.icon(drawMarkerOptionIcon(item));
        if (animateFrom != null) {
            markerOptions.position(animateFrom);
        } else {
            markerOptions.position(item.getPosition());
        }
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions, LatLng animateFrom) {
        LatLng position = null;
        // Places the cluster marker on an item lying exactly at the cluster centre when there is
        // one; otherwise on animateFrom, or the centre when not animating.
        T item = getClusterItem(cluster);
        if (item == null) {
            if (animateFrom == null) {
                position = cluster.getPosition();
            } else {
                position = animateFrom;
            }
        } else {
            position = item.getPosition();
        }
        markerOptions.position(position);
        // The icon depends only on the item count, through ClusterMarkerIconProvider.
        markerOptions.icon(drawClusteredMarkerOptionIcon(cluster));
    }

    @Override
    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
        RoadMap first = null;
        // Nothing is selected, so there is nothing to carry over.
        if (mSelectedMarker.marker == null || mSelectedMarker.roadMap == null)
            return;

        boolean found = false;
        for (T item : cluster.getItems()) {
            RoadMap roadMap = (RoadMap) item;
            if (roadMap.getDeviceId().equals(mSelectedMarker.roadMap.getDeviceId())) {
                found = true;
                first = roadMap;
                break;
            }
        }
        if (found) {
            if (mSelectedMarker.cluster != null && mSelectedMarker.cluster.getSize() == cluster.getSize()) {
                //update new object marker in the same cluster marker
                mSelectedMarker.set(first, marker, cluster);
                mSelectedMarker.show();
            } else {
                mSelectedMarker.hide();
            }
        }
    }

    @Override
    protected void onClusterItemRendered(T item, Marker marker) {
        if (mSelectedMarker.marker == null || mSelectedMarker.roadMap == null)
            return;
        boolean isRemoved = mSelectedMarker.cluster == null;
        if (isRemoved && !marker.equals(mSelectedMarker.marker)) {
            RoadMap roadMap = (RoadMap) item;
            if (roadMap.getDeviceId().equals(mSelectedMarker.roadMap.getDeviceId())) {
                //update new object marker
                mSelectedMarker.set(roadMap, marker, null);
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Ends a selection that has no item. Leaves selections made on individual markers alone.
     * Otherwise it hides the selection when this cluster contains the selected device but its size
     * differs from the recorded cluster.
     */
    public void hideClusteredInfoWindow(Cluster<T> cluster) {
        if (mSelectedMarker.roadMap == null || mSelectedMarker.cluster == null) {
            if (mSelectedMarker.roadMap == null) {
                mSelectedMarker.hide();
            }
            return;
        }
        boolean isInfoOnShown = false;
        for (T item : cluster.getItems()) {
            if (isRoadMapInfoShown(item)) {
                isInfoOnShown = true;
                break;
            }
        }
        if (!isInfoOnShown) return;

        if (cluster.getSize() != mSelectedMarker.cluster.getSize()) {
            mSelectedMarker.hide();
        }
    }

     /**
      * Matches by device id, not by object identity, so a fresh RoadMap instance for the same
      * device still counts. A non-RoadMap item fails the cast and returns false.
      */
     public boolean isRoadMapInfoShown(T item) {
        if (mSelectedMarker.roadMap == null) return false;
        RoadMap roadMap = null;
        try {
            roadMap = (RoadMap) item;
        } catch (Exception e) {
            return false;
        }

        return roadMap.getDeviceId().equals(mSelectedMarker.roadMap.getDeviceId());
    }

    /**
     * Returns the first non-null item whose position equals the cluster centre exactly, or null
     * when none matches. Because of the first == null check, later matches do not replace the
     * first.
     */
    public T getClusterItem(Cluster<T> cluster) {
        LatLng position = cluster.getPosition();
        // Finding the existing item in the cluster
        T first = null;
        try {
            for (T p : cluster.getItems()) {
                if (p == null) continue;
                if (p.getPosition().equals(position) && first == null)
                    first = p;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return first;
    }

    private BitmapDescriptor drawClusteredMarkerOptionIcon(Cluster<T> cluster) {
        // A null cluster gives a null icon.
        if (cluster == null) return null;
        return mClusterMarkerIconProvider.getClusterMarkerIcon(cluster.getSize());
    }

    /**
     * A null or non-RoadMap item yields a null icon, since the failed cast leaves roadMap null.
     */
    private BitmapDescriptor drawMarkerOptionIcon(T item) {
        RoadMap roadMap = null;
        try {
            roadMap = (RoadMap) item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (roadMap == null) return null;
        return BitmapDescriptorFactory.fromBitmap(getBikeIcon(roadMap));
    }

    /**
     * Paints the status flag drawable at its intrinsic size and writes the device name over it in
     * white bold capitals. Statuses with no flag of their own use the stop flag.
     */
    private Bitmap getFlagIcon(RoadMap roadMap) {

        // Statuses 1, 3, 4, 5 and 6 get their own flag, and any other value uses the stop flag.
        int status = roadMap.getStatus();
        int bitmapId = R.drawable.flag_stop_off;
        switch (status) {
            case RoadMap.STATUS_DRIVING:
                bitmapId = R.drawable.flag_run_off;
                break;
            case RoadMap.STATUS_EXCESS:
                bitmapId = R.drawable.flag_excess_off;
                break;
            case RoadMap.STATUS_PARKING:
                bitmapId = R.drawable.flag_parking_off;
                break;
            case RoadMap.STATUS_LOST_GSM:
                bitmapId = R.drawable.flag_gsm_off;
                break;
            case RoadMap.STATUS_LOST_GPS:
                bitmapId = R.drawable.flag_gps_off;
                break;
            default:
                break;
        }
        // padding is 10dp in pixels and serves both as text size and as a horizontal inset.
        // Example: density 2 gives 20px text.
        final float scale = mFragmentMap.getResources().getDisplayMetrics().density;
        final float padding = 10 * scale;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        int flagWidth = 0;
        int flagHeight = 0;
        // From Lollipop on, the theme-aware getDrawable overload is used to read the flag size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            flagWidth = mFragmentMap.getResources().getDrawable(bitmapId).getIntrinsicWidth();
            flagHeight = mFragmentMap.getResources().getDrawable(bitmapId).getIntrinsicHeight();
        } else {
            flagWidth = mFragmentMap.getResources().getDrawable(bitmapId, mFragmentMap.getActivity().getTheme()).getIntrinsicWidth();
            flagHeight = mFragmentMap.getResources().getDrawable(bitmapId, mFragmentMap.getActivity().getTheme()).getIntrinsicHeight();

        }
        // The bitmap matches the drawable's intrinsic size, and the decoded resource is painted at
        // its top-left corner.
        Bitmap bitmap = Bitmap.createBitmap(flagWidth, flagHeight, conf);
        Canvas canvas = new Canvas(bitmap);
        Bitmap bitmapSourec = BitmapFactory.decodeResource(mFragmentMap.getResources(), bitmapId);
        canvas.drawBitmap(bitmapSourec, 0, 0, null);

        float textMarginTop = mFragmentMap.getResources().getDimensionPixelSize(R.dimen.margin_top_flag_text);
        // A quarter of the flag width minus a dimension margin, with integer division on the
        // width. Example: width 120 and margin 6 give 30 - 6 = 24.
        float textMarginLeft = flagWidth / 2 - flagWidth / 4 - mFragmentMap.getResources().getDimensionPixelSize(R.dimen.margin_left_flag_text);

        String text = roadMap.getName();



        TextPaint paint = new TextPaint();
        int textColor = Color.WHITE;
        paint.setColor(textColor);
        paint.setTextSize((int) padding);
        Typeface typeface = Typeface.create(mFragmentMap.getString(R.string.title_font_family), Typeface.BOLD);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        text = text.toUpperCase();
        // needLineBreak becomes true as soon as the name contains a space, which selects the
        // multi-line layout below.
        boolean needLineBreak = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                text.replace(' ', '\n');
                needLineBreak = true;
            }
        }
        if (!needLineBreak)
            canvas.drawText(text, flagWidth / 2 + scale * 2, textMarginTop + paint.descent() * 2, paint);
        else {
            // Splits the name on spaces and hyphens, dropping them, so "AB-12 X" gives the lines
            // "AB", "12" and "X". Each line is centred in the width less padding, shifted by
            // textMarginLeft - 23px, and moved down one ascent-plus-descent. Consecutive
            // separators add no blank line.
            String str = "";
            float sumHeight = 0;
            float textWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ' ' || c == '-') {
                    if (str.length() > 0) {
                        textWidth = (flagWidth - padding - paint.measureText(str)) / 2;
                        canvas.drawText(str, textMarginLeft + textWidth - 23, sumHeight + textMarginTop, paint);
                        sumHeight += -paint.ascent() + paint.descent();
                        str = "";
                    }
                } else str += c;
            }
            // Draws the final word, which has no separator after it.
            if (str.length() > 0) {
                textWidth = (flagWidth - padding - paint.measureText(str)) / 2;
                canvas.drawText(str, textMarginLeft + textWidth - 23, sumHeight + textMarginTop, paint);
            }
        }
        return bitmap;
    }

    /**
     * Picks one of 16 car drawables by the angle value. Values outside 2 to 16 keep the first
     * drawable. Above the car it draws a rounded white label with the name, one word per line.
     */
    private Bitmap getCarIcon(RoadMap roadMap) {
        int angle = roadMap.getAngle();
        int bitmapId = R.drawable.ic_car_1;
        switch (angle) {
            case 2:
                bitmapId = R.drawable.ic_car_2;
                break;
            case 3:
                bitmapId = R.drawable.ic_car_3;
                break;
            case 4:
                bitmapId = R.drawable.ic_car_4;
                break;
            case 5:
                bitmapId = R.drawable.ic_car_5;
                break;
            case 6:
                bitmapId = R.drawable.ic_car_6;
                break;
            case 7:
                bitmapId = R.drawable.ic_car_7;
                break;
            case 8:
                bitmapId = R.drawable.ic_car_8;
                break;
            case 9:
                bitmapId = R.drawable.ic_car_9;
                break;
            case 10:
                bitmapId = R.drawable.ic_car_10;
                break;
            case 11:
                bitmapId = R.drawable.ic_car_11;
                break;
            case 12:
                bitmapId = R.drawable.ic_car_12;
                break;
            case 13:
                bitmapId = R.drawable.ic_car_13;
                break;
            case 14:
                bitmapId = R.drawable.ic_car_14;
                break;
            case 15:
                bitmapId = R.drawable.ic_car_15;
                break;
            case 16:
                bitmapId = R.drawable.ic_car_16;
                break;
        }
        final float scale = mFragmentMap.getResources().getDisplayMetrics().density;
        final float padding = 10 * scale;


        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        int width = mFragmentMap.getResources().getDrawable(bitmapId).getIntrinsicWidth();
        // Adds 30 times the integer part of the density for the label area. Example: density 2.625
        // truncates to 2, adding 60px.
        Bitmap bitmap = Bitmap.createBitmap(width, mFragmentMap.getResources().getDrawable(bitmapId).getIntrinsicHeight() + 30 * (int) scale, conf);
        Canvas canvas = new Canvas(bitmap);

        //display Device's name
        Paint rectanglePaint = new Paint();
        rectanglePaint.setColor(scale == 2 ? Color.WHITE : Color.WHITE);
        rectanglePaint.setStyle(Paint.Style.FILL);
        rectanglePaint.setShadowLayer(2, 0, 1, Color.BLACK);

        int left = (int) mFragmentMap.getResources().getDimension(R.dimen.left);
        int top = (int) mFragmentMap.getResources().getDimension(R.dimen.top);
        int right = (int) mFragmentMap.getResources().getDimension(R.dimen.right);
        int bottom = (int) mFragmentMap.getResources().getDimension(R.dimen.bottom);

        // The label box comes from four dimension resources, not from the text width.
        Rect rectangle = new Rect(left,
                top,
                right,
                bottom);

        canvas.drawRoundRect((new RectF(rectangle)), 5, 5, rectanglePaint);

        TextPaint paint = new TextPaint();
        int textColor = Color.BLACK;
        paint.setColor(textColor);
        paint.setShadowLayer(2, 0, 1, Color.BLACK);
        paint.setTextSize((int) padding);
        paint.setAntiAlias(true);
        // The car is drawn 11dp down, below where the label starts.
        canvas.drawBitmap(BitmapFactory.decodeResource(mFragmentMap.getResources(), bitmapId), 0, 11 * scale, null);
        float textMarginLeft = 5 * scale;
        String text = roadMap.getName();

        // First baseline at 9dp. Words split on spaces or hyphens each get a line, centred the
        // same way as in getFlagIcon.
        float textY = 9 * scale;
        String str = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '-') {
                if (str.length() > 0) {
                    float textWidth = (width - padding - paint.measureText(str)) / 2;
                    canvas.drawText(str, textMarginLeft + textWidth, textY, paint);
                    textY += -paint.ascent() + paint.descent();
                    str = "";
                }
            } else str += c;
        }

        if (str.length() > 0) {
            float textWidth = (width - padding - paint.measureText(str)) / 2;
            canvas.drawText(str, textMarginLeft + textWidth, textY, paint);
            textY += -paint.ascent() + paint.descent();
            str = "";
        }

        return bitmap;
    }

    private Bitmap getBikeIcon(RoadMap roadMap) {
        // Bike markers use the status flag, not a car icon.
        return getFlagIcon(roadMap);
    }

    /**
     * Returns null when the marker is not a known cluster marker, when no RoadMap items are
     * collected, or when the map size is unavailable; otherwise it shows the popup and returns it.
     * The width is the map width minus 50px, centred horizontally; the top sits one item height
     * below the header.
     */
    public PopupWindow showDevices(FragmentMap fragmentMap, Marker marker) {
        Cluster cluster = mMarkerToCluster.get(marker);
        if (cluster == null) return null;
        final List<RoadMap> roadMaps = new ArrayList<RoadMap>();
        RoadMap roadMap = null;
        try {
            // Raw-typed cast. If a cast fails partway, the items collected before it are still
            // listed.
            for (ClusterItem item : (Collection<ClusterItem>) cluster.getItems()) {
                roadMap = (RoadMap) item;
                roadMaps.add(roadMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (roadMaps.size() > 0) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    fragmentMap.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.popup_devices_cluster, null, false);


            int[] mapSize = fragmentMap.getMapSize();
            if (mapSize == null) return null;
            int width = mapSize[0];
            int h = 0;

            h = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mFragmentMap.getResources().getDisplayMetrics()));
            int itemHeight = fragmentMap.getResources().getDimensionPixelSize(R.dimen.height_device_name);
            // Example: with an item height of 48px, 2 items give a 192px popup and 7 items give
            // 240px; longer lists scroll in the ListView.
            if (roadMaps.size() > 0 && roadMaps.size() <= 3)
                h = itemHeight * 4;
            else if (roadMaps.size() >= 4)
                h = itemHeight * 5;


            final PopupWindow popupWindow = new PopupWindow(popupView, width - 50, h);

            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            // A focusable popup takes key events, so the back key can dismiss it.
            popupWindow.setFocusable(true);
            ImageView ivClose = (ImageView) popupView.findViewById(R.id.iv_close_popup);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });

            ClusterDeviceAdapter clusterDeviceAdapter = new ClusterDeviceAdapter(fragmentMap.getActivity(),
                    R.layout.item_cluster_device, R.id.txtNumber, roadMaps);

            ListView listView = (ListView) popupView.findViewById(R.id.lv_cluster_devices);
            listView.setAdapter(clusterDeviceAdapter);
            // The chosen item becomes a selection tied to this cluster marker and cluster. Its
            // window opens on the cluster marker, and the adapter fills it from the chosen item.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    RoadMap roadMap = roadMaps.get(position);
                    if (roadMap != null) {
                        mSelectedMarker.show(roadMap, marker, cluster);
                        popupWindow.dismiss();
                    }
                }
            });

            popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, (width - popupWindow.getWidth()) / 2, itemHeight + fragmentMap.getResources().getDimensionPixelSize(R.dimen.height_header));
            return popupWindow;
        }
        return null;
    }


    /**
     * Moves one marker from `from` to `to` as a ValueAnimator runs from 0 to 1. At the end it
     * records the new position, and it can also delete the marker.
     */
    private class AnimationTask extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        private final DevicesRender.MarkerWithPosition markerWithPosition;
        private final Marker marker;
        private final LatLng from;
        private final LatLng to;

        private boolean mRemoveOnComplete;
        private MarkerManager mMarkerManager;

        private AnimationTask(DevicesRender.MarkerWithPosition markerWithPosition, LatLng from, LatLng to) {
            this.markerWithPosition = markerWithPosition;
            this.marker = markerWithPosition.marker;
            this.from = from;
            this.to = to;
        }

        public void perform() {
            // No duration is set, so the animator's default duration applies.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setInterpolator(ANIMATION_INTERP);
            valueAnimator.addUpdateListener(this);
            valueAnimator.addListener(this);
            valueAnimator.start();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Set through animateThenRemove when zooming out: the marker slides into its new
            // cluster and is then dropped from both maps and from the map.
            if (mRemoveOnComplete) {
                mMarkerCache.remove(marker);
                mMarkerToCluster.remove(marker);
                mMarkerManager.remove(marker);
            }
            // Later renders test visibility and animation origin against this recorded position,
            // not against the live marker.
            markerWithPosition.position = to;
        }

        public void removeOnAnimationComplete(MarkerManager markerManager) {
            mMarkerManager = markerManager;
            mRemoveOnComplete = true;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float fraction = valueAnimator.getAnimatedFraction();
            // Latitude is interpolated linearly with the eased fraction.
            double lat = (to.latitude - from.latitude) * fraction + from.latitude;
            double lngDelta = to.longitude - from.longitude;

            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + from.longitude;
            LatLng position = new LatLng(lat, lng);
            marker.setPosition(position);
        }
    }

    /**
     * Wraps a marker with the last position it was sent to. Equality and hash use only the marker,
     * so a new wrapper around a reused marker matches the old one in removeAll.
     */
    private static class MarkerWithPosition {
        private final Marker marker;
        private LatLng position;

        private MarkerWithPosition(Marker marker) {
            this.marker = marker;
            position = marker.getPosition();
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof DevicesRender.MarkerWithPosition) {
                return marker.equals(((DevicesRender.MarkerWithPosition) other).marker);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return marker.hashCode();
        }
    }

    /**
     * Keeps the forward and reverse maps in step, so lookups work from either side and a removal
     * by marker clears both entries.
     */
    private static class MarkerCache<T> {
        private Map<T, Marker> mCache = new HashMap<T, Marker>();
        private Map<Marker, T> mCacheReverse = new HashMap<Marker, T>();

        public Marker get(T item) {
            return mCache.get(item);
        }

        public T get(Marker m) {
            return mCacheReverse.get(m);
        }

        public void put(T item, Marker m) {
            mCache.put(item, m);
            mCacheReverse.put(m, item);
        }

        public void remove(Marker m) {
            T item = mCacheReverse.get(m);
            mCacheReverse.remove(m);
            mCache.remove(item);
        }
    }

    /**
     * Processes queued marker creations, removals and animations on the main thread.
     */
    private class MarkerModifier extends Handler implements MessageQueue.IdleHandler {
        /**
         * Wake-up message with no payload; handleMessage ignores its content.
         */
        private static final int BLANK = 0;

        /**
         * Guards all five queues, which RenderTask fills from its worker thread while
         * handleMessage drains them on the main thread. busyCondition wakes waitUntilFree once
         * everything is done.
         */
        private final Lock lock = new ReentrantLock();
        private final Condition busyCondition = lock.newCondition();

        /**
         * Create and remove work is split into on-screen (priority) and off-screen queues so
         * visible changes happen first.
         */
        private Queue<DevicesRender<T>.CreateMarkerTask> mCreateMarkerTasks = new LinkedList<DevicesRender<T>.CreateMarkerTask>();
        private Queue<DevicesRender<T>.CreateMarkerTask> mOnScreenCreateMarkerTasks = new LinkedList<DevicesRender<T>.CreateMarkerTask>();
        private Queue<Marker> mRemoveMarkerTasks = new LinkedList<Marker>();
        private Queue<Marker> mOnScreenRemoveMarkerTasks = new LinkedList<Marker>();
        private Queue<DevicesRender<T>.AnimationTask> mAnimationTasks = new LinkedList<DevicesRender<T>.AnimationTask>();

        /**
         * Whether the idle listener has been added to the UI thread's MessageQueue.
         */
        private boolean mListenerAdded;

        private MarkerModifier() {
            // Bound to the main looper even though RenderTask constructs it on a worker thread, so
            // every task touches markers on the main thread.
            super(Looper.getMainLooper());
        }

        /**
         * Creates markers for a cluster some time in the future.
         *
         * @param priority whether this operation should have priority.
         */
        public void add(boolean priority, DevicesRender<T>.CreateMarkerTask c) {
            // The wake-up is sent while the lock is held; handleMessage takes the same lock, so it
            // cannot drain before the task is queued.
            lock.lock();
            sendEmptyMessage(BLANK);
            if (priority) {
                mOnScreenCreateMarkerTasks.add(c);
            } else {
                mCreateMarkerTasks.add(c);
            }
            lock.unlock();
        }

        /**
         * Removes a marker some time in the future.
         *
         * @param priority whether this operation should have priority.
         * @param m        the marker to remove.
         */
        public void remove(boolean priority, Marker m) {
            lock.lock();
            sendEmptyMessage(BLANK);
            if (priority) {
                mOnScreenRemoveMarkerTasks.add(m);
            } else {
                mRemoveMarkerTasks.add(m);
            }
            lock.unlock();
        }

        /**
         * Animates a markerwithposition some time in the future.
         */
        public void animate(DevicesRender.MarkerWithPosition marker, LatLng from, LatLng to) {
            // Sends no wake-up. CreateMarkerTask calls it from within handleMessage's loop, and
            // after animateThenRemove RenderTask calls waitUntilFree, which sends one.
            lock.lock();
            mAnimationTasks.add(new DevicesRender.AnimationTask(marker, from, to));
            lock.unlock();
        }

        public void animateThenRemove(DevicesRender.MarkerWithPosition marker, LatLng from, LatLng to) {
            lock.lock();
            DevicesRender.AnimationTask animationTask = new DevicesRender.AnimationTask(marker, from, to);
            // The marker manager removes the marker from whichever collection holds it, item or
            // cluster.
            animationTask.removeOnAnimationComplete(mClusterManager.getMarkerManager());
            mAnimationTasks.add(animationTask);
            lock.unlock();
        }

        @Override
        public void handleMessage(Message msg) {
            // Registers the idle handler once per busy period. It re-sends the wake-up whenever
            // the queue goes idle, so work resumes.
            if (!mListenerAdded) {
                Looper.myQueue().addIdleHandler(this);
                mListenerAdded = true;
            }
            // Drops pending duplicate wake-ups, since one pass serves them all.
            removeMessages(BLANK);

            lock.lock();
            try {

                // Perform up to 10 tasks at once.
                for (int i = 0; i < 10; i++) {
                    performNextTask();
                }

                // Once drained, the idle handler is removed and every waitUntilFree caller is
                // released.
                if (!isBusy()) {
                    mListenerAdded = false;
                    Looper.myQueue().removeIdleHandler(this);
                    // Signal any other threads that are waiting.
                    busyCondition.signalAll();
                } else {
                    // Still busy: schedule another pass shortly.
                    sendEmptyMessageDelayed(BLANK, 10);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Perform the next task. Prioritise any on-screen work.
         */
        private void performNextTask() {
            // Order: on-screen removals, animations, on-screen creations, off-screen creations,
            // then off-screen removals. A pass with all queues empty does nothing.
            if (!mOnScreenRemoveMarkerTasks.isEmpty()) {
                removeMarker(mOnScreenRemoveMarkerTasks.peek());
                mOnScreenRemoveMarkerTasks.remove();
            } else if (!mAnimationTasks.isEmpty()) {
                mAnimationTasks.peek().perform();
                mAnimationTasks.remove();
            } else if (!mOnScreenCreateMarkerTasks.isEmpty()) {
                mOnScreenCreateMarkerTasks.peek().perform(this);
                mOnScreenCreateMarkerTasks.remove();
            } else if (!mCreateMarkerTasks.isEmpty()) {
                mCreateMarkerTasks.peek().perform(this);
                mCreateMarkerTasks.remove();
            } else if (!mRemoveMarkerTasks.isEmpty()) {
                removeMarker(mRemoveMarkerTasks.peek());
                mRemoveMarkerTasks.remove();
            }
        }

        /**
         * Clears both lookup maps before removing the marker from the map, so clicks and renders
         * no longer resolve it.
         */
        private void removeMarker(Marker m) {
            mMarkerCache.remove(m);
            mMarkerToCluster.remove(m);
            mClusterManager.getMarkerManager().remove(m);
        }

        /**
         * @return true if there is still work to be processed.
         */
        public boolean isBusy() {
            // True while any of the five queues has work. Checked under the lock by handleMessage
            // and waitUntilFree's inner test.
            return !(mCreateMarkerTasks.isEmpty() && mOnScreenCreateMarkerTasks.isEmpty() &&
                    mOnScreenRemoveMarkerTasks.isEmpty() && mRemoveMarkerTasks.isEmpty() &&
                    mAnimationTasks.isEmpty()
            );
        }

        /**
         * Blocks the calling thread until all work has been processed.
         */
        public void waitUntilFree() {
            // Blocks until every queue is empty. If it ran on the main thread it would never
            // return, because the main thread is what drains the queues. In the code shown it is
            // called only from RenderTask's worker thread.
            while (isBusy()) {
                // Kick off processing in case the idle handler has not run.
                sendEmptyMessage(BLANK);
                lock.lock();
                try {
                    // Rechecked under the lock so a signal sent between the loop test and await is
                    // not missed.
                    if (isBusy()) {
                        busyCondition.await();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } finally {
                    lock.unlock();
                }
            }
        }

        @Override
        public boolean queueIdle() {
            // When the message queue goes idle, send a message to start processing again.
            sendEmptyMessage(BLANK);
            // Returning true keeps the idle handler installed until handleMessage removes it.
            return true;
        }
    }

    /**
     * Worker-thread diff between a new cluster set and the previous render's state, done in two
     * waited phases: creations, then removals and zoom-out animations.
     */
    private class RenderTask implements Runnable {
        final Set<? extends Cluster<T>> clusters;

        private Runnable mCallback;
        private Projection mProjection;
        private SphericalMercatorProjection mSphericalMercatorProjection;
        private float mMapZoom;

        private RenderTask(Set<? extends Cluster<T>> clusters) {
            this.clusters = clusters;
        }

        /**
         * A callback to be run when all work has been completed.
         *
         * @param callback
         */
        public void setCallback(Runnable callback) {
            mCallback = callback;
        }

        public void setProjection(Projection projection) {
            this.mProjection = projection;
        }

        public void setMapZoom(float zoom) {
            this.mMapZoom = zoom;
            // The projected world is 256 * 2^zoom units wide, using the smaller of the new and
            // previous zooms so old and new positions share one scale. Example: zoom 12 gives
            // 1,048,576 units. findClosestCluster's 10000 limit is in these units.
            this.mSphericalMercatorProjection = new SphericalMercatorProjection(256 * Math.pow(2, Math.min(zoom, mZoom)));
        }

        @Override
        public void run() {
            // The callback still runs when the set is unchanged, so ViewModifier clears its
            // in-progress flag.
            if (clusters.equals(DevicesRender.this.mClusters)) {
                mCallback.run();
                return;
            }

            // A fresh modifier per render, with its own queues and lock.
            final DevicesRender.MarkerModifier markerModifier = new DevicesRender.MarkerModifier();

            final float zoom = mMapZoom;
            // mZoom starts at 0, so the first render counts as zooming in whenever the camera zoom
            // is above 0.
            final boolean zoomingIn = zoom > mZoom;
            final float zoomDelta = zoom - mZoom;

            // Aliases mMarkers rather than copying it, so the removeAll below changes that set in
            // place before mMarkers is replaced.
            final Set<DevicesRender.MarkerWithPosition> markersToRemove = mMarkers;
            final LatLngBounds visibleBounds = mProjection.getVisibleRegion().latLngBounds;

            // Find all the new clusters that were added with this zoom/translation.
            List<Point> existingClustersOnScreen = null;
            // Positions of the previous render's visible clusters, used as start points for
            // markers appearing while zooming in. They are left null when there is no previous
            // render or animation is off.
            if (DevicesRender.this.mClusters != null && SHOULD_ANIMATE) {
                existingClustersOnScreen = new ArrayList<Point>();
                for (Cluster<T> c : DevicesRender.this.mClusters) {
                    if (shouldRenderAsCluster(c) && visibleBounds.contains(c.getPosition())) {
                        Point point = mSphericalMercatorProjection.toPoint(c.getPosition());
                        existingClustersOnScreen.add(point);
                    }
                }
            }

            // Create the new markers and animate them to their new positions.
            final Set<DevicesRender.MarkerWithPosition> newMarkers = new HashSet<DevicesRender.MarkerWithPosition>();
            for (Cluster<T> c : clusters) {
                boolean onScreen = visibleBounds.contains(c.getPosition());
                // When zooming in, a visible new marker grows out of the nearest old visible
                // cluster within range, at priority.
                if (zoomingIn && onScreen && SHOULD_ANIMATE) {
                    Point point = findClosestCluster(existingClustersOnScreen, mSphericalMercatorProjection.toPoint(c.getPosition()));
                    if (point != null) {
                        LatLng animateFrom = mSphericalMercatorProjection.toLatLng(point);
                        markerModifier.add(true, new DevicesRender.CreateMarkerTask(c, newMarkers, animateFrom));
                    } else {
                        markerModifier.add(true, new DevicesRender.CreateMarkerTask(c, newMarkers, null));
                    }
                } else {
                    // No animation; the work is queued at priority only when it is on screen.
                    markerModifier.add(onScreen, new DevicesRender.CreateMarkerTask(c, newMarkers, null));
                }
            }


            // Waits for all creations, so newMarkers is complete before the removal diff.
            markerModifier.waitUntilFree();
            // Don't remove any markers that were just added. This is basically anything that had a hit in the MarkerCache.
            markersToRemove.removeAll(newMarkers);

            List<Point> newClustersOnScreen = null;
            // New visible cluster positions, used as targets for markers collapsing while zooming
            // out.
            if (SHOULD_ANIMATE) {
                newClustersOnScreen = new ArrayList<Point>();
                for (Cluster<T> c : clusters) {
                    if (shouldRenderAsCluster(c) && visibleBounds.contains(c.getPosition())) {
                        Point p = mSphericalMercatorProjection.toPoint(c.getPosition());
                        newClustersOnScreen.add(p);
                    }
                }
            }

            // Remove the old markers, animating them into clusters if zooming out.
            for (final DevicesRender.MarkerWithPosition marker : markersToRemove) {
                boolean onScreen = visibleBounds.contains(marker.position);
                // Don't animate when zooming out more than 3 zoom levels.
                if (!zoomingIn && zoomDelta > -3 && onScreen && SHOULD_ANIMATE) {
                    final Point point = findClosestCluster(newClustersOnScreen, mSphericalMercatorProjection.toPoint(marker.position));
                    if (point != null) {
                        LatLng animateTo = mSphericalMercatorProjection.toLatLng(point);

                        markerModifier.animateThenRemove(marker, marker.position, animateTo);
                    } else {
                        markerModifier.remove(true, marker.marker);
                    }
                } else {
                    markerModifier.remove(onScreen, marker.marker);
                }
            }

            // Returns once every queue is empty. Animators started by AnimationTask may still be
            // running when the callback fires.
            markerModifier.waitUntilFree();

            // State is committed only after the marker work, so the next render diffs against what
            // is now on the map.
            DevicesRender.this.mMarkers = newMarkers;
            DevicesRender.this.mClusters = clusters;
            DevicesRender.this.mZoom = zoom;

            mCallback.run();
        }
    }

    /**
     * Runs RenderTasks one at a time; a set queued while one runs replaces any earlier pending
     * set.
     */
    private class ViewModifier extends Handler {
        private static final int RUN_TASK = 0;
        private static final int TASK_FINISHED = 1;
        private boolean mViewModificationInProgress = false;
        private DevicesRender<T>.RenderTask mNextClusters = null;

        @Override
        public void handleMessage(Message msg) {
            // The worker's callback reports completion by message, so the busy flag is cleared on
            // this handler's thread.
            if (msg.what == TASK_FINISHED) {
                mViewModificationInProgress = false;
                if (mNextClusters != null) {
                    // Run the task that was queued up.
                    sendEmptyMessage(RUN_TASK);
                }
                return;
            }
            // Collapses repeated RUN_TASK messages into this one pass.
            removeMessages(RUN_TASK);

            if (mViewModificationInProgress) {
                // Busy - wait for the callback.
                return;
            }

            if (mNextClusters == null) {
                // Nothing to do.
                return;
            }

            DevicesRender<T>.RenderTask renderTask;
            // queue() may write mNextClusters from another thread, so the hand-off is
            // synchronized.
            synchronized (this) {
                renderTask = mNextClusters;
                mNextClusters = null;
                mViewModificationInProgress = true;
            }

            renderTask.setCallback(new Runnable() {
                @Override
                public void run() {
                    sendEmptyMessage(TASK_FINISHED);
                }
            });
            // Projection and camera zoom are read here, before the worker thread starts, because
            // the task reads map data only through these copies.
            renderTask.setProjection(mGoogleMap.getProjection());
            renderTask.setMapZoom(mGoogleMap.getCameraPosition().zoom);
            // Each render gets its own new thread.
            new Thread(renderTask).start();
        }

        public void queue(Set<? extends Cluster<T>> clusters) {
            synchronized (this) {
                // Overwrite any pending cluster tasks - we don't care about intermediate states.
                mNextClusters = new DevicesRender.RenderTask(clusters);
            }
            sendEmptyMessage(RUN_TASK);
        }
    }

    /**
     * Builds the whole window view for any marker but fills it from mSelectedMarker.roadMap, not
     * from the marker argument. A cluster marker therefore shows the item picked in the popup.
     */
    GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(final Marker marker) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    mFragmentMap.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_device_status, null);
            TextView tvStatus = (TextView) popupView.findViewById(R.id.tv_popup_title_status);
            TextView tvNumber = (TextView) popupView.findViewById(R.id.txt_device_number);
            TextView tvState = (TextView) popupView.findViewById(R.id.tv_popup_state);
            TextView tvDuration = (TextView) popupView.findViewById(R.id.tv_popup_duration);
            TextView tvVelocity = (TextView) popupView.findViewById(R.id.tv_popup_velocity);
            TextView tvLocation = (TextView) popupView.findViewById(R.id.tv_popup_location);
            NaturalTextView tvAddress = (NaturalTextView) popupView.findViewById(R.id.tv_popup_address);

            View titleView = popupView.findViewById(R.id.rl_popup_title);
            ImageView btnClosePopup = (ImageView) popupView.findViewById(R.id.iv_close_popup);
            btnClosePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    marker.remove();
                }
            });
            RoadMap roadMap = mSelectedMarker.roadMap;
            // With no selection, the layout is returned unfilled.
            if (roadMap == null) return popupView;
            // mutate keeps the colour change from spreading to other views that share the
            // drawable's state.
            GradientDrawable bgShape = (GradientDrawable) titleView.getBackground().mutate();
            // Statuses 1 to 6 pick a title colour; any other value keeps the layout's background.
            switch (roadMap.getStatus()) {
                case RoadMap.STATUS_STOP:
                    bgShape.setColor(mFragmentMap.getResources().getColor(R.color.device_status_stop));
                    break;
                case RoadMap.STATUS_DRIVING:
                    bgShape.setColor(mFragmentMap.getResources().getColor(R.color.device_status_driving));
                    break;
                case RoadMap.STATUS_EXCESS:
                    bgShape.setColor(mFragmentMap.getResources().getColor(R.color.device_status_excess));
                    break;
                case RoadMap.STATUS_PARKING:
                    bgShape.setColor(mFragmentMap.getResources().getColor(R.color.device_status_parking));
                    break;
                case RoadMap.STATUS_LOST_GSM:
                    bgShape.setColor(mFragmentMap.getResources().getColor(R.color.device_status_lost_gsm));
                    break;
                case RoadMap.STATUS_LOST_GPS:
                    bgShape.setColor(mFragmentMap.getResources().getColor(R.color.device_status_lost_gps));
                    break;
            }
            tvStatus.setText(roadMap.getDateTime());
            tvNumber.setText(roadMap.getName());
            tvState.setText(Device.getStatusText(mFragmentMap.getActivity(), roadMap.getStatus()));

            // A null duration shows as empty text.
            String duration = "";
            if (roadMap.getDuration() != null) {
                duration = roadMap.getDuration();
            }
            tvDuration.setText(duration);
            tvVelocity.setText(roadMap.getVelocity() + "");
            tvLocation.setText(String.format("%s, %s",
                    roadMap.getLatitude(),
                    roadMap.getLongitude()));
            AddressStatus address = null;
            // Cached addresses are keyed by device id. One is used only when its coordinate key
            // equals "longitude-latitude" of the current item, for example "106.7-10.8" for
            // longitude 106.7 and latitude 10.8.
            if (Util.addresses != null)
                address = Util.addresses.get(roadMap.getDeviceId());
            // Piece 0 is the address label and piece 1 holds the address text, which is replaced
            // rather than appended.
            tvAddress.addPiece(new NaturalTextView.Piece.Builder(mContext.getString(R.string.txt_address)).textStyle(Typeface.NORMAL).build(), 0);
            if (address != null && address.getLatLng().equals(roadMap.getLongitude() + "-" + roadMap.getLatitude())) {
                Log.e(TAG, "set exist address");
                if (tvAddress.getPiece(1) != null)
                    tvAddress.removePiece(1);

                tvAddress.addPiece(new NaturalTextView.Piece
                        .Builder(address.getAddress())
                        .textStyle(Typeface.BOLD)
                        .build(), 1);
            } else {
                // The loading placeholder is added only when the view has no text. The lookup
                // starts in either case, with the view and marker passed so the task can update
                // them.
                if (tvAddress.getText().toString().equals("")) {
                    if (tvAddress.getPiece(1) != null)
                        tvAddress.removePiece(1);
                    tvAddress.addPiece(new NaturalTextView.Piece
                            .Builder(mContext.getResources().getString(R.string.title_address_loading))
                            .textStyle(Typeface.BOLD).build(), 1);
                }
                //loading address
                new LoadAddressTask(mContext, tvAddress, marker).execute(roadMap);
            }
            // display renders the pieces added above into the view's text.
            tvAddress.display();
            return popupView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here is fine, since the map only asks for contents when getInfoWindow
            // returns null, and it never does.
            return null;
        }
    };
}
