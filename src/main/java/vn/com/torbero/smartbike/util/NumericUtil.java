package vn.com.torbero.smartbike.util;

public class NumericUtil {
    /**
     * Returns 0 for a null or unreadable value.
     */
    public static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
