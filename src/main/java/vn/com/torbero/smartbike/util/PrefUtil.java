/*
 * Wraps the app's default SharedPreferences in static typed getters and setters keyed by the PREF_
 * constants below. Every call fetches the preferences again through MainApplication's context, so
 * that context must exist before any method here runs. Doubles have no native preference type and
 * are kept as their raw 64-bit pattern in a long slot. The listener methods let other code react
 * whenever any key in the same file changes.
 */
package vn.com.torbero.smartbike.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import vn.com.torbero.smartbike.MainApplication;

public class PrefUtil {

    /**
     * Stored values live under these exact strings, so renaming one leaves the old value behind
     * and later reads return the caller's default.
     */
    public static final String PREF_IS_FIRST_TIME = "vn.com.torbero.smartbike.prefs.is_first_time"; //check ung dung duoc bat lan dau hay ko
    public static final String PREF_LAST_ACTION_TIME = "vn.com.torbero.smartbike.prefs.last_action_time"; // thoi gian cuoi cung ung dung bao hieu khoa/mo
    public static final String PREF_LOCK_DISTANCE = "vn.com.torbero.smartbike.prefs.lock_distance"; // khoang cach de khoa xe
    public static final String PREF_UNLOCK_DISTANCE = "vn.com.torbero.smartbike.prefs.unlock_distance"; // khoang cach de mo khoa xe
    public static final String PREF_LAST_LOCK_STATE = "vn.com.torbero.smartbike.prefs.last_lock_state"; // trang thai cuoi cung
    public static final String PREF_BOUND_LATLNG_1 = "vn.com.torbero.smartbike.prefs.bound.latlng1"; // luu lai khoang cach vi tri vi tri 1
    public static final String PREF_BOUND_LATLNG_2 = "vn.com.torbero.smartbike.prefs.bound.latlng2"; // luu lai khoang cach vi tri vi tri 2
    public static final String PREF_PUSH_ID = "vn.com.torbero.smartbike.prefs.reg_id";
    public static final String PREF_SELECTED_BIKE = "vn.com.torbero.smartbike.prefs.selected_bike";
    public static final String PREF_STORED_BIKES = "vn.com.torbero.smartbike.prefs.stored_bikes";
    public static final String PREF_VIBRATE_VALUE = "vn.com.torbero.smartbike.prefs.vibrate_value";
    public static final String PREF_TOKEN = "vn.com.torbero.smartbike.prefs.token";
    public static final String PREF_IS_LATER_MODE = "vn.com.torbero.smartbike.prefs.is_mode_later";
    public static final String PREF_APP_VERSION = "vn.com.torbero.smartbike.prefs.app_version";
    public static final String PREF_EMAIL = "vn.com.torbero.smartbike.prefs.email";
    public static final String PREF_FULLNAME = "vn.com.torbero.smartbike.prefs.fullname";
    public static final String PREF_ALARM = "vn.com.torbero.smartbike.prefs.alarm";
    public static final String PREF_LAST_ALERT_CONTENT = "vn.com.torbero.smartbike.prefs.last_alert_content"; // last alert warning content
    public static final String PREF_USERNAME = "vn.com.torbero.smartbike.prefs.username"; // user name
    public static final String PREF_PASSWORD = "vn.com.torbero.smartbike.prefs.password"; // password
    public static final String PREF_KEY = "vn.com.torbero.smartbike.prefs.key";
    public static final String PREF_AUTO_LOCK_ENABLE = "vn.com.torbero.smartbike.prefs.auto_lock_enable"; // luu trang thai bat che do tu dong khoa xe
    public static final String PREF_CONNECTION_HOLDING = "vn.com.torbero.smartbike.prefs.connection_holding"; // trang thai giu ket noi
    public static final String PREF_DISTANCE_SETTING = "vn.com.torbero.smartbike.prefs.distance_setting";  // khoang cach da caí đặt
    public static final String PREF_RSSI_1M = "vn.com.torbero.smartbike.prefs.rssi_1m";;
    public static final String PREF_DEGRADE_FACTOR = "vn.com.torbero.smartbike.prefs.degrade_factor";;
    public static final String PREF_NOTIFY_STATE = "vn.com.torbero.smartbike.prefs.notify_state";
    public static final String PREF_COMMAND_OPTION = "vn.com.torbero.smartbike.prefs.command_option";
    public static final String PREF_LAST_ALARM_SHOWED = "vn.com.torbero.smartbike.prefs.last_alarm_showed";

    /**
     * Returns defaultVal when the key is absent; a key stored with another type makes the
     * SharedPreferences getter throw ClassCastException, and the same holds for every getter here.
     */
    public static boolean getBoolean(String tag, boolean defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
                .getBoolean(tag, defaultVal);
    }

    public static void putBoolean(String tag, boolean val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        editor.putBoolean(tag, val);
        // apply() updates memory at once and writes to disk in the background, so a get right
        // after this sees the new value.
        editor.apply();
    }

    public static int getInt(String tag, int defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
                .getInt(tag, defaultVal);
    }

    public static void putInt(String tag, int val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        editor.putInt(tag, val);
        editor.apply();
    }

    public static long getLong(String tag, long defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
                .getLong(tag, defaultVal);
    }

    public static void putLong(String tag, long val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        editor.putLong(tag, val);
        editor.apply();
    }

    /**
     * The default is reinterpreted as raw bits, not converted: passing 0 gives 0.0, but passing 1
     * gives 4.9E-324 rather than 1.0. A key written with putLong is read back the same way, as
     * bits.
     */
    public static double getDouble(String tag, long defaultVal) {
        return Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
                .getLong(tag, defaultVal));
    }

    public static void putDouble(String tag, double val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        // The raw bit pattern round-trips exactly through getDouble; for example 1.0 is stored as
        // the long 4607182418800017408.
        editor.putLong(tag, Double.doubleToRawLongBits(val));
        editor.apply();
    }

    public static String getString(String tag, String defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
                .getString(tag, defaultVal);
    }

    public static void putString(String tag, String val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        editor.putString(tag, val);
        editor.apply();
    }

    public static float getFloat(String tag, float defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).getFloat(tag, defaultVal);
    }

    public static void putFloat(String tag, float val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        editor.putFloat(tag, val);
        // Unlike the other setters, commit() blocks until the write reaches disk and returns
        // whether it succeeded; that result is dropped here.
        editor.commit();
    }

    /**
     * After removal, every getter returns its defaultVal for this key.
     */
    public static void remove(String tag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        editor.remove(tag);
        editor.apply();
    }

    /**
     * Any exception is swallowed, so a failed registration goes unnoticed. SharedPreferences keeps
     * listeners by weak reference, so the caller must hold a strong reference or callbacks may
     * stop.
     */
    public static void registerOnPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
            prefs.registerOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
        }
    }

    /**
     * Pair each registration with this call, typically in the matching lifecycle step; failures
     * are swallowed here too.
     */
    public static void unregisterOnPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
        }
    }
}
