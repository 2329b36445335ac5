/*
 * Checks for telephony hardware and hands a prefilled text message to the device's messaging app
 * through an ACTION_SENDTO intent, so the user still confirms the send. The public constants are
 * message bodies callers pass to sendSms.
 */
package vn.com.torbero.smartbike.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class SmsUtil {
    private static final String TAG = SmsUtil.class.getName();

    public static final String SMS_USE_IOS_MESSAGE = "DUNG IOS";
    public static final String SMS_USE_TAG_MESSAGE = "DUNG TAG";
    public static final String SMS_USE_ANDROID_MESSAGE = "DUNG ANDROID";
    public static final String SMS_SOS_MESSAGE = "SOS";

    public static final int MAX_SMS_MESSAGE_LENGTH = 160;

    public static boolean hasTelephonyFeature(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }
        return false;
    }

    /**
     * Opens the SMS app with the message prefilled for the given number.
     */
    public static void sendSms(Context context, String phoneNumber, String message) {
        // Empty bodies and bodies over 160 characters are dropped without notice; a 161-character
        // message starts nothing. A null message throws NullPointerException here.
        if ((message.length() <= 0) || (message.length() > MAX_SMS_MESSAGE_LENGTH)) {
            return;
        }

        try {
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.v(TAG, "sent message fail");
        }
    }
}
