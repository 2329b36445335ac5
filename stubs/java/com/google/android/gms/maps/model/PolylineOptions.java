// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): what a new line is made of.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor;
    private float mWidth;
    private boolean mGeodesic;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
