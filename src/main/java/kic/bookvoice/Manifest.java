/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package kic.bookvoice;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kic.bookvoice.permission.C2D_MESSAGE";
    }
}
