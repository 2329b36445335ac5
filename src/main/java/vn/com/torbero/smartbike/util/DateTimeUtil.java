package vn.com.torbero.smartbike.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    /**
     * The current time in epoch milliseconds.
     */
    public static long getTimeNoLimited() {
        return System.currentTimeMillis();
    }

    /**
     * The current time in epoch seconds, as the server's times are.
     */
    public static long getTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static String toDateTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
