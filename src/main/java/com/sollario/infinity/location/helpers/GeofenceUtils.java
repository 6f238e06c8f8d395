/*
 * Shared geofencing constants: the broadcast action for pushes and transitions, set at runtime
 * rather than final, and the extra that carries a push.
 */
package com.sollario.infinity.location.helpers;

public class GeofenceUtils {

    public enum REQUEST_TYPE { ADD }

    public enum REMOVE_TYPE { LIST }

    /** Set by GeofenceHelper from the geofence intent name and the app id. */
    public static String ACTION_RECEIVE_GEOFENCE;

    /** The extra that carries an InfinityGeoPush on ACTION_RECEIVE_GEOFENCE. */
    public static final String EXTRA_GEO_PUSH = "com.sollario.infinity.EXTRA_GEO_PUSH";
}
