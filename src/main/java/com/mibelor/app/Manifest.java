/*
 * Holds the app's own permission name strings as constants in a nested permission class, so code
 * can refer to them by field rather than repeating each literal.
 */
package com.mibelor.app;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_CONTENT_PROVIDER = "com.mibelor.app.permission.ACCESS_CONTENT_PROVIDER";
        public static final String C2D_MESSAGE = "com.mibelor.app.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.mibelor.app.permission.MAPS_RECEIVE";
        public static final String READ_CONTENT_PROVIDER = "com.mibelor.app.permission.READ_CONTENT_PROVIDER";
        public static final String WRITE_CONTENT_PROVIDER = "com.mibelor.app.permission.WRITE_CONTENT_PROVIDER";
    }
}
