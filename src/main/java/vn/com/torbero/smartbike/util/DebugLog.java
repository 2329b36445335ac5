package vn.com.torbero.smartbike.util;

import android.util.Log;

import vn.com.torbero.smartbike.common.Constants;

/**
 * Log lines that are written only when Constants.IS_DEBUG is set; errors are always written.
 */
public class DebugLog {
    public static void v(String tag, String msg) {
        if (Constants.IS_DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
