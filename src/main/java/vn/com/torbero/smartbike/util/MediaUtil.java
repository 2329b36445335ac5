package vn.com.torbero.smartbike.util;

import android.content.Context;

// SKELETON: compile stand-in, to be replaced by its issue
public class MediaUtil {
    public static void playSound(Context context) {
    }

    public static void playSound(Context context, int mode) {
    }
}
