/*
 * Holds app-wide constants: broadcast action and extra names, HTTP time limits, SMS, network and
 * Bluetooth command values, distance thresholds, retry limits, notification ids and route colors.
 * It also holds one mutable static list, bikes, which the settings adapter reads.
 */
package vn.com.torbero.smartbike.common;

import java.util.ArrayList;

import vn.com.torbero.smartbike.model.Bike;

public class Constants
{
    public final static String   PRE_PACKAGE                       = "vn.com.torbero.smartbike";
    /**
     * Action and extra names are built on the package prefix. For example, ACTION_SHOW_ALERT is
     * "vn.com.torbero.smartbike.actions.show_alert", and the settings adapter adds
     * ".go_to_bike_info" to the same prefix.
     */
    public final static String   PRE_PACKAGE_ACTIONS               = PRE_PACKAGE + ".actions";
    public final static String   PRE_PACKAGE_EXTRAS                = PRE_PACKAGE + ".extras";
    /**
     * Prefix for preference keys, built the same way as the action and extra prefixes.
     */
    public final static String   PRE_PACKAGE_PREFS                 = PRE_PACKAGE + ".prefs";

    public static final String   ACTION_SHOW_ALERT                 = PRE_PACKAGE_ACTIONS + ".show_alert";
    // use to send message to activity for show dialog to add passkey
    public static final String   ACTION_SHOW_PAIR_DIALOG           = PRE_PACKAGE_ACTIONS + ".show_pair_dialog";
    public static final String   ACTION_DISCONNECT_BIKE            = PRE_PACKAGE_ACTIONS + ".disconnect_bike";
    public static final String   ACTION_ACTIVITY_PAUSE             = PRE_PACKAGE_ACTIONS + ".activity_pause";
    public static final String   EXTRA_MESSAGE                     = PRE_PACKAGE_EXTRAS + ".message";
    /**
     * Carries a bike id; the settings adapter puts it on the bike info broadcast and
     * CheckBikeThread puts it on the pair dialog broadcast.
     */
    public static final String   EXTRA_BIKE_ID                     = PRE_PACKAGE_EXTRAS + ".bike_id";
    
    /**
     * These limits are plain counts in seconds, as their names state; reports get a longer read
     * limit than normal calls, 60 against 30.
     */
    public static final int      MAX_HTTP_TIMEOUT_SECONDS          = 60;
    public static final int      MAX_HTTP_WRITE_SECONDS            = 30;
    public static final int      MAX_HTTP_READ_NORMAL_SECONDS      = 30;
    public static final int      MAX_HTTP_READ_REPORT_SECONDS      = 60;
    
    public static final boolean  IS_DEBUG                          = false;

    public static final String   PRE_BIKE_ID                       = "SLock.";
    public static final String   REPORT_FOLDER                     = "SmartBike";

    public final static String   COMMAND_SMS_LOCK                  = "KHOA";
    public final static String   COMMAND_SMS_UNLOCK                = "MO KHOA";
    public final static String   COMMAND_SMS_SOS                   = "SOS";
    
    public final static String   COMMAND_NETWORK_LOCK              = "lock";
    public final static String   COMMAND_NETWORK_UNLOCK            = "unlock";
    public final static String   COMMAND_NETWORK_SOS               = "sos";

    /**
     * Integer command codes for the Bluetooth path, where the SMS and network commands above are
     * strings.
     */
    public final static int      COMMAND_BLUETOOTH_LOCK            = 1;
    public final static int      COMMAND_BLUETOOTH_UNLOCK          = 2;
    
    /**
     * Each distance pair has a far value exactly twice its near value, 9 against 4.5 metres.
     */
    public static final float    DISTANCE_UNLOCK_FAR               = 9;                                   // m
    public static final float    DISTANCE_UNLOCK_NEAR              = 4.5f;                                // m
    public static final float    DISTANCE_LOCK_FAR                 = 9;
    public static final float    DISTANCE_LOCK_NEAR                = 4.5f;
    
    public static final int      DISTANCE_SETTING_NEAR             = 101;
    public static final int      DISTANCE_SETTING_FAR              = 102;

    public static final float    DEFAULT_DEGRADE_FACTOR            = 6.0f;
    public static final int      MAX_CONNECT_FAIL_COUNT            = 2;
    /**
     * Read by CheckBikeThread: the third failed config write disconnects and resets the bike.
     */
    public static final int      MAX_WRITE_DATA_FAIL_COUNT         = 3;
    public static final int      REQUEST_ENABLE_BT                 = 1;

    public static final int      AUTO_ENABLE                       = 1;
    public static final int      AUTO_DISABLE                      = 2;

    public static final float    SHAKE_THRESHOLD = 2;
    
    public static final int      MAX_CHECK_BIKE_AFTER_READY_COUNT  = 5;
    
    public static final int      MAX_DIFFERENT_BETWEEN_TWO_ACTION_SECONDS = 1000;  //ms   
    
    public static final int      DEFAULT_RSSI_1M                   = 65;
    public static final int      DEFAULT_ALARM                     = 255;
    public static final int      DEFAULT_VIBRATE                   = 12;
    
    /**
     * Six packed color ints; callers that pick one by index stay in range only for indexes 0 to 5.
     */
    public static final int[] ROUTE_COLORS                                                                         = {
        0xff1db5da, 0xff8fc932, 0xffd96a94, 0xfff09b40, 0xff957fc2, 0xff669cff  };
    /**
     * The ids are distinct so each kind posts its own notification instead of replacing another
     * one with the same id.
     */
    public static final int NOTIFICATION_ID_BLE_SERVICE            = 999;
    public static final int NOTIFICATION_ID_LOCK_CHANGED           = 203;
    public static final int NOTIFICATION_ID_ALARM                  = 204;
    
    /**
     * Shared mutable list read by SettingsBikeAdapter; it starts non-null, and the adapter's null
     * checks cover a later assignment of null.
     */
    public static ArrayList<Bike>          bikes                       = new ArrayList<Bike>();

}
