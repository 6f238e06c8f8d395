/*
 * Shares GeofenceRequester's in-progress flag, so a removal refuses to start while an add or
 * removal on the same object is pending. A null or empty id list is rejected before the flag is
 * touched.
 */
package com.sollario.infinity.location.geofencing;

import android.content.Context;

import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Removes geofences from Play services, one request at a time as GeofenceRequester adds them.
 */
public class GeofenceRemover extends GeofenceRequester {

    public GeofenceRemover(Context context) {
        super(context);
    }

    public void removeGeofencesById(List<String> geofenceIds) throws IllegalArgumentException, UnsupportedOperationException {
        if (geofenceIds == null || geofenceIds.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // The flag is set before the call, so when begin throws nothing is sent.
        begin();
        LocationServices.getGeofencingClient(mContext).removeGeofences(geofenceIds)
                .addOnCompleteListener(whenDone("Removing geofences"));
    }
}
