package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

// Stand-in for the Google Play services app check (the Play services app cannot run here): the
// host always has the services, so there is no error to recover from and no dialog to offer.
// ConnectionResult is the real one (play-services-basement).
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
