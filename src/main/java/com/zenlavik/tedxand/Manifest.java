/*
 * Holds string constants for the app's map-receive and cloud-messaging permission names, grouped
 * under a nested permission class.
 */
package com.zenlavik.tedxand;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.zenlavik.tedxand.android.maps.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.zenlavik.tedxand.gcm.permission.C2D_MESSAGE";
    }
}
