/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package vn.com.torbero.smartbike;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "vn.com.torbero.smartbike.permission.C2D_MESSAGE";
    }
}
