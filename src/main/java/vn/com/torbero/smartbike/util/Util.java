/*
 * Static Android helpers used across the app: posting notifications that open MainActivity,
 * reading screen and list-item sizes, hiding the soft keyboard, checking foreground and screen-on
 * state, showing toasts, checking stored login state and picking random notification ids. The
 * helpers share no state except the public addresses map, which this file never reads or writes.
 * Both notification builders take their small icon from getNotificationIcon.
 */
package vn.com.torbero.smartbike.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.model.AddressStatus;

public class Util {
    private static final String TAG = Util.class.getName();
    /**
     * Public, mutable and unsynchronized, so every caller shares the same map instance.
     */
    public static Map<String, AddressStatus> addresses = new HashMap<>();

    public static void showNotification(Context context, int pushId, String title, String content, boolean vibrate) {
        Log.e(TAG, "show notification");
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("piAction", "value");
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method shares
        // one PendingIntent, whose extras the latest call replaces. pushId decides whether a new
        // notification replaces an older one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(resultPendingIntent);

        if (vibrate) {
            // The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate
            // 200, wait 300, vibrate 400, wait 500, vibrate 600.
            builder.setVibrate(new long[]{100, 200, 300, 400, 500, 600});
        }
        notifier.notify(pushId, builder.build());
    }

    public static void showNotification(Context context, String chanelId, int pushId, Intent intent, String data, int soundRes) {
        NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Flags 0 reuse an existing matching PendingIntent as it is, so its old extras are kept.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Uri soundUri;

        // sound is picked by alarm code; the values are raw resource ids
        String rootPath = "android.resource://" + context.getPackageName() + "/";
        // Only 102 and 103 pick their own sound. The values 101, any other positive value, 0 and
        // negatives all fall back to one sound, so soundRes 104 plays the same as 101.
        if(soundRes > 0) {
            if(soundRes == 102) {
                soundUri = Uri.parse(rootPath + "2131689492");
            } else if (soundRes == 103) {
                soundUri = Uri.parse(rootPath + "2131689494");
            } else if (soundRes == 101) {
                soundUri = Uri.parse(rootPath + "2131689493");
            } else {
                soundUri = Uri.parse(rootPath + "2131689493");
            }
        } else {
            soundUri = Uri.parse(rootPath + "2131689493");
        }

        // On Android 8.0 and later the channel named by chanelId must already exist, and the
        // channel's own sound setting takes precedence over setSound.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chanelId)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(context.getString(R.string.title_app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(data))
                .setSound(soundUri)
                .setContentText(data);
        builder.setContentIntent(resultPendingIntent);
        notifier.notify(pushId, builder.build());
    }

    public static int getWidthtScreen(Context context){
        // The context must be an Activity; any other context throws ClassCastException. The result
        // is the width in pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static Date getDate(long timestamp) {
        return new Date(timestamp);
    }


    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        if (context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only for the window this view is attached to.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = manager.getRunningAppProcesses();
        if(tasks == null) {
            return false;
        }

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo task : tasks) {
            // Only a process whose name equals the package name counts, so app processes running
            // under a suffixed name never report foreground.
            if (task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && task.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {
        boolean isOn = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                // Any display not in STATE_OFF counts, so a secondary display, or a dozing
                // display, makes this return true.
                if (display.getState() != Display.STATE_OFF) {
                    isOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isOn = pm.isScreenOn();
        }

        return isOn;
    }

    public static boolean isAuthorized() {
        String token = PrefUtil.getString(PrefUtil.PREF_TOKEN, null);
        boolean isLater = PrefUtil.getBoolean(PrefUtil.PREF_IS_LATER_MODE, false);
        // Authorized only when a token of nonzero length is stored and later mode is off; a
        // missing token reads as null and fails.
        return token != null && token.length() > 0 && !isLater;
    }

    public static int generalPushId() {
        Random rand = new Random();
        int min = 300, max = 799;

        // nextInt(500) gives 0 to 499, and adding 300 yields 300 to 799 inclusive. Each call uses
        // a fresh Random, so ids can repeat and replace an earlier notification.
        return rand.nextInt((max - min) + 1) + min;
    }

    public static int getItemHeight(Context context) {
        // Calculate list item height
        TypedValue tv = new TypedValue();
        DisplayMetrics mertics = new DisplayMetrics();
        context.getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, tv, true);
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(mertics);
        // The theme dimension is turned into pixels using the display density; a 48dp value at
        // density 2.0 becomes 96.0, and the cast truncates any fraction.
        return (int) TypedValue.complexToDimension(tv.data,mertics);
    }

    private static int getNotificationIcon() {
        return R.drawable.ic_logo_silhouette;
    }
}
