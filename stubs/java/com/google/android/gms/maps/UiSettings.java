// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): the map's gesture settings,
// only kept (the stand-in has no gestures).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mRotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }
}
