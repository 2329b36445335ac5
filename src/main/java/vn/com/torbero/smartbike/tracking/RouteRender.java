/*
 * Renders a route through the maps-utils cluster machinery but keeps every point separate;
 * shouldRenderAsCluster returning false is what stops grouping. Marker icons are built lazily and
 * cached on the instance: the start and end icons once each and the dots once per colour, so all
 * points of one leg share one descriptor.
 */
package vn.com.torbero.smartbike.tracking;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.RoadMap;

/**
 * Draws every route point as its own marker, never as a cluster: a dot in the colour of its leg,
 * Constants.ROUTE_COLORS[getRouteIconColorIndex()], the start icon on the first point and the end
 * icon on the last (a route of one point gets the end icon).
 */
public class RouteRender<T extends ClusterItem> extends DefaultClusterRenderer<T> {
    private final Resources mResources;
    private final SparseArray<BitmapDescriptor> mDots = new SparseArray<>();
    private BitmapDescriptor mStartIcon;
    private BitmapDescriptor mEndIcon;

    public RouteRender(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
        mResources = context.getResources();
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // With false, the base renderer draws each item of every cluster as its own marker, at any
        // zoom.
        return false;
    }

    @Override
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        RoadMap point = (RoadMap) item;
        // Testing last before first is what the one-point rule depends on; swapping the tests
        // would give such a point the start icon.
        if (point.isLastPoint()) {
            if (mEndIcon == null) {
                mEndIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_route_end));
            }
            markerOptions.icon(mEndIcon);
        } else if (point.isFirstPoint()) {
            if (mStartIcon == null) {
                mStartIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_route_start));
            }
            markerOptions.icon(mStartIcon);
        } else {
            // The index selects from Constants.ROUTE_COLORS, so it must lie within that array or
            // this line throws.
            markerOptions.icon(getDot(Constants.ROUTE_COLORS[point.getRouteIconColorIndex()]));
        }
    }

    /**
     * A filled circle of the colour with a white rim, 10 dp across.
     */
    private BitmapDescriptor getDot(int color) {
        BitmapDescriptor dot = mDots.get(color);
        if (dot == null) {
            // 10 dp means a 30 px bitmap at density 3.
            int size = (int) (10 * mResources.getDisplayMetrics().density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(color);
            // The inner radius is size/2 - size/5, so the rim is a fifth of the width. With 30 px,
            // a 9 px coloured disc sits on a 15 px white one, leaving a 6 px rim.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - size / 5f, paint);
            dot = BitmapDescriptorFactory.fromBitmap(bitmap);
            mDots.put(color, dot);
        }
        return dot;
    }
}
