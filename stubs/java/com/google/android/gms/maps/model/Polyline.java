// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): a line kept by the GoogleMap
// stand-in, not drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions mOptions;

    public Polyline(PolylineOptions options) {
        mOptions = options;
    }

    public List<LatLng> getPoints() {
        return mOptions.getPoints();
    }
}
