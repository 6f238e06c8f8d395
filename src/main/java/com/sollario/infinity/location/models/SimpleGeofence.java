/*
 * One circular fence from the feed, Serializable so it is saved with its push. toGeofence uses the
 * fence's id as the request id, which GeoReceiverService uses to find it again.
 */
package com.sollario.infinity.location.models;

import com.google.android.gms.location.Geofence;

import java.io.Serializable;

public class SimpleGeofence implements Serializable {
    public String mId;
    public double mLatitude;
    public double mLongitude;
    public float mRadius;
    /** Geofence's ENTER 1, EXIT 2 and DWELL 4 flags. */
    public int mTransitionType;

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                // Play services refuses a DWELL fence without a delay; the feed gives none.
                .setLoiteringDelay(0)
                .build();
    }
}
