/*
 * Answers two device-state questions: is a Wi-Fi or mobile network connected, and is the GPS
 * location provider enabled. Both methods read Android system services on every call and keep no
 * state.
 */
package vn.com.torbero.smartbike.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static boolean hasNetworkConnection(Context context) {
        boolean hasWifi = false;
        boolean hasMobileData = false;
        // A null context yields false before any system service is looked up, so callers need no
        // null check of their own.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = cm == null ? null : cm.getAllNetworkInfo();
        if (networkInfos != null) {
            for (NetworkInfo networkInfo : networkInfos) {
                // Type names are compared case-insensitively, and every other network type is
                // ignored, so a device connected only by Ethernet or Bluetooth reports false.
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (networkInfo.isConnected())
                        hasWifi = true;
                }
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (networkInfo.isConnected())
                        hasMobileData = true;
                }
            }
        }
        return hasWifi || hasMobileData;
    }

    public static boolean isGpsOn(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled)
            return false;

        return true;
    }
}
