package vn.com.torbero.smartbike.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.util.NetworkUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;

public class GCMActivity extends ActivityBase {
    private static final String TAG = GCMActivity.class.getName();
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Request code for the Google Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String mPushId;
    private FirebaseMessaging mFirebaseMessaging;
    private Context mContext;
    private BroadcastReceiver cBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isHasInternet = NetworkUtil.hasNetworkConnection(getApplicationContext());
                if (isHasInternet) {
                    getGcmRegId();
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        registerReceiver(cBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        //if app is online, start processing
        if (NetworkUtil.hasNetworkConnection(getApplicationContext())) {
            getGcmRegId();
        } else {
            Util.showShortToast(getApplicationContext(),
                    getString(R.string.toast_no_network_connection));
        }
    }

    private void getGcmRegId() {
        if (checkPlayServices()) {
            mFirebaseMessaging = FirebaseMessaging.getInstance();
            mPushId = getRegistrationId(mContext);
            if (mPushId.isEmpty()) {
                registerInBackground();
            } else {
                storeRegistrationId(mContext, mPushId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(cBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        //Checking if device supports Play Services (i.e. GMS)
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Get the stored registration ID
     * compare app version against previous stored registration info
     * if old app version != new app version, return empty registration ID
     *
     * @param context application's context.
     * @return registration ID string
     */
    private String getRegistrationId(Context context) {
        String id = PrefUtil.getString(PrefUtil.PREF_PUSH_ID, "");
        if (id.isEmpty()) {
            return "";
        }
        int currentVersion = getAppVersion(context);
        int prevVersion = PrefUtil.getInt(PrefUtil.PREF_APP_VERSION, Integer.MIN_VALUE);
        if (prevVersion != currentVersion) {
            return "";
        }
        return id;
    }

    private void registerInBackground() {
        mFirebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    mPushId = task.getResult();
                    storeRegistrationId(mContext, mPushId);
                } else {
                    Log.e(TAG, "push token failed", task.getException());
                }
            }
        });
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    @SuppressWarnings("deprecation")
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);

        Log.v(TAG, "app version: " + appVersion);

        PrefUtil.putString(PrefUtil.PREF_PUSH_ID, regId);
        PrefUtil.putInt(PrefUtil.PREF_APP_VERSION, appVersion);
    }
}
