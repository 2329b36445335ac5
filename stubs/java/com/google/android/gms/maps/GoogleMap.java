// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): keeps markers, lines, the
// camera and the listeners, and draws nothing but the plain background of its view. A tap on the view goes to the
// marker-click listener when it falls on a marker's projected position (topmost marker first; when no listener takes
// it, the marker's info window opens), else to the map-click listener. An info window is the InfoWindowAdapter's view
// put on the map view above its marker; a tap on it goes to the info-window-click listener.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /** How far from a marker's position (in dp) a tap still falls on the marker. */
    private static final int MARKER_TOUCH_DP = 24;
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final ViewGroup mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private Marker mInfoWindowMarker;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(ViewGroup view) {
        mView = view;
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onTap(new Point((int) event.getX(), (int) event.getY()));
                }
                return true;
            }
        });
    }

    private void onTap(Point point) {
        Projection projection = getProjection();
        float touch = MARKER_TOUCH_DP * mView.getResources().getDisplayMetrics().density;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(p.x - point.x, p.y - point.y) <= touch) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mInfoWindowMarker != null) {
            mInfoWindowMarker.hideInfoWindow();
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    /** Stand-in only: the markers on the map, last added on top. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /** Stand-in only: the lines on the map. */
    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    /** Stand-in only, for Marker.showInfoWindow: puts the marker's window on the map view and returns it. */
    public View showInfoWindow(final Marker marker) {
        if (mInfoWindowMarker != null) {
            mInfoWindowMarker.hideInfoWindow();
        }
        View content = mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(marker);
        if (content == null) {
            return null;
        }
        FrameLayout window = new FrameLayout(mView.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        window.addView(content);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point p = getProjection().toScreenLocation(marker.getPosition());
        window.setX(p.x - window.getMeasuredWidth() / 2f);
        window.setY(p.y - window.getMeasuredHeight());
        mView.addView(window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mInfoWindowMarker = marker;
        return window;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition(), options.getIcon());
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        if (mInfoWindowMarker != null) {
            mInfoWindowMarker.hideInfoWindow();
        }
        mMarkers.clear();
        mPolylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            mCamera = new CameraPosition(update.target, update.zoom);
        } else {
            // The zoom that fits the box, less the padding on each side, into the view.
            LatLngBounds b = update.bounds;
            double west = Projection.x(b.southwest.longitude), east = Projection.x(b.northeast.longitude);
            double north = Projection.y(b.northeast.latitude), south = Projection.y(b.southwest.latitude);
            double tile = 256 * mView.getResources().getDisplayMetrics().density;
            double zoom = Math.log(Math.min((mView.getWidth() - 2 * update.padding) / ((east - west) * tile),
                    (mView.getHeight() - 2 * update.padding) / ((south - north) * tile))) / Math.log(2);
            mCamera = new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2),
                    (float) (zoom > MAX_ZOOM ? MAX_ZOOM : zoom >= MIN_ZOOM ? zoom : MIN_ZOOM));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** Moves at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mView.getWidth(), mView.getHeight(), mView.getResources().getDisplayMetrics().density,
                mCamera);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** The stand-in has nothing to load: the callback is posted to the view, so it runs once the view is attached. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mView.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Implemented by maps-utils' MarkerManager; the stand-in has no dragging. */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
