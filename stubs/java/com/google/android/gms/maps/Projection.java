// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): Web Mercator arithmetic on
// the map view's size and the camera. The world is 256 dp wide at zoom 0 and doubles with each zoom level.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int mWidth, mHeight;
    private final double mWorld, mCenterX, mCenterY;

    Projection(int width, int height, float density, CameraPosition camera) {
        mWidth = width;
        mHeight = height;
        mWorld = 256 * density * Math.pow(2, camera.zoom);
        mCenterX = x(camera.target.longitude) * mWorld;
        mCenterY = y(camera.target.latitude) * mWorld;
    }

    /** Mercator x of a longitude, 0 to 1 from west to east. */
    static double x(double longitude) {
        return longitude / 360 + 0.5;
    }

    /** Mercator y of a latitude, 0 to 1 from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2), (x - 0.5) * 360);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * mWorld - mCenterX + mWidth / 2.0),
                (int) Math.round(y(location.latitude) * mWorld - mCenterY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((point.x - mWidth / 2.0 + mCenterX) / mWorld, (point.y - mHeight / 2.0 + mCenterY) / mWorld);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(mWidth, mHeight));
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }
}
