/*
 * Draws cluster icons on demand and caches them by cluster size in a SparseArray, so each size is
 * drawn only once for the life of the provider.
 */
package vn.com.torbero.smartbike.tracking;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import vn.com.torbero.smartbike.R;

/**
 * Icons of cluster markers: a filled circle with the number of devices in the cluster. One icon
 * is made per cluster size and kept.
 */
public class ClusterMarkerIconProvider {
    private final Resources mResources;
    private final SparseArray<BitmapDescriptor> mIcons = new SparseArray<>();

    public ClusterMarkerIconProvider(Resources resources) {
        mResources = resources;
    }

    public BitmapDescriptor getClusterMarkerIcon(int clusterSize) {
        BitmapDescriptor icon = mIcons.get(clusterSize);
        if (icon == null) {
            float density = mResources.getDisplayMetrics().density;
            // The icon is 40 dp wide; at density 2 that is an 80 px bitmap holding a circle of 40
            // px radius.
            int size = (int) (40 * density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mResources.getColor(R.color.main));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(16 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative and descent positive, so subtracting half their sum lowers the
            // baseline until the text's middle sits on the circle's centre. For example, ascent
            // -15 and descent 4 give a baseline of 40 + 5.5 = 45.5 on an 80 px icon.
            canvas.drawText(String.valueOf(clusterSize), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            mIcons.put(clusterSize, icon);
        }
        return icon;
    }
}
