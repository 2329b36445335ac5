package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

// SKELETON: compile stand-in, to be replaced by its issue
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
