/*
 * Receives push messages: it stores each new registration token in the default shared preferences,
 * and turns each incoming notification into a local notification that opens the login screen. The
 * notification's sound name picks the path. The hardlock, vibrate, lock and unlock sounds also
 * broadcast an alert carrying the message body, and lock and unlock set their own mode. That mode
 * then picks the sound played after the notification is shown. Any exception raised while handling
 * a message is caught and printed, so the message is dropped without ending the callback
 * abnormally.
 */
package vn.com.torbero.smartbike.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.activity.LoginActivity;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.util.MediaUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;

public class SBFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SBFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        //Save Device Registration ID
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // apply() writes in the background, and the token replaces any earlier value stored under
        // PREF_PUSH_ID.
        pref.edit().putString(PrefUtil.PREF_PUSH_ID, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();

        String CHANNEL_ID = getString(R.string.default_notification_channel_id);

        try {
            String message;
            // Mode 101 is kept for hardlock, vibrate, unrecognised sounds and messages without a
            // sound; only lock (102) and unlock (103) change it.
            int mode = 101;

            if (remoteMessage.getNotification().getSound() != null) {
                Log.v("remoteMessage", remoteMessage.getNotification().getSound());
                message = remoteMessage.getNotification().getBody();
                Log.e("remoteMessage:", message);
                Intent showAlertIntent = new Intent(Constants.ACTION_SHOW_ALERT);
                showAlertIntent.putExtra(Constants.EXTRA_MESSAGE, message);
                // Each sound is matched both by its bare name and by its .wav filename, e.g.
                // "lock" and "lock.wav" both give mode 102.
                switch (remoteMessage.getNotification().getSound()) {
                    case "hardlock":
                    case "hardlock.wav":
                        // The ACTION_SHOW_ALERT broadcast carries the body under EXTRA_MESSAGE for
                        // any registered receiver, alongside the system notification.
                        sendBroadcast(showAlertIntent);
                        Util.showNotification(context, CHANNEL_ID, Util.generalPushId(), new Intent(this, LoginActivity.class), message, mode);
                        break;
                    case "vibrate":
                    case "vibrate.wav":
                        sendBroadcast(showAlertIntent);
                        Util.showNotification(context, CHANNEL_ID, Util.generalPushId(), new Intent(this, LoginActivity.class), message, mode);
                        break;
                    case "lock":
                    case "lock.wav":
                        sendBroadcast(showAlertIntent);
                        // The mode must be set before showNotification and playSound so both use
                        // 102.
                        mode = 102;
                        Util.showNotification(context, CHANNEL_ID, Util.generalPushId(), new Intent(this, LoginActivity.class), message, mode);
                        break;
                    case "unlock":
                    case "unlock.wav":
                        sendBroadcast(showAlertIntent);
                        mode = 103;
                        Util.showNotification(context, CHANNEL_ID, Util.generalPushId(), new Intent(this, LoginActivity.class), message, mode);
                        break;
                    // An unknown sound still produces a notification, but no alert broadcast.
                    default:
                        Log.e("remoteMessage_default:", remoteMessage.getNotification().getSound());
                        Util.showNotification(context, CHANNEL_ID, Util.generalPushId(), new Intent(this, LoginActivity.class), remoteMessage.getNotification().getBody(), mode);
                        break;
                }
            } else {
                Log.e("remoteMessage_ELSE:", remoteMessage.getNotification().getBody());
                Util.showNotification(context, CHANNEL_ID, Util.generalPushId(), new Intent(this, LoginActivity.class), remoteMessage.getNotification().getBody(), mode);
            }
            // This runs after every branch, with the mode chosen above.
            MediaUtil.playSound(getApplicationContext(), mode);
        } catch (Exception e) {
            System.out.println("Error " + e.getMessage());
        }
    }
}
