// Stand-in for the Google Maps renderer of the Play services app (it cannot run here): a marker icon. The stand-in
// draws no markers, so the bitmap is only kept.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the bitmap the icon was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
