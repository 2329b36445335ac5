// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): a marker kept by the
// GoogleMap stand-in; its info window is the view of the map's InfoWindowAdapter, put on the map view.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;
    private View mInfoWindow;

    public Marker(GoogleMap map, LatLng position, BitmapDescriptor icon) {
        mMap = map;
        mPosition = position;
        mIcon = icon;
    }

    /** Stand-in only: the icon the marker was added with (null: the default one). */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void remove() {
        hideInfoWindow();
        mMap.getMarkers().remove(this);
    }

    public void showInfoWindow() {
        hideInfoWindow();
        mInfoWindow = mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (mInfoWindow != null) {
            ((ViewGroup) mInfoWindow.getParent()).removeView(mInfoWindow);
            mInfoWindow = null;
        }
    }

    public boolean isInfoWindowShown() {
        return mInfoWindow != null;
    }
}
