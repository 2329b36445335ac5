// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
