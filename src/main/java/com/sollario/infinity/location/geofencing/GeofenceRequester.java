/*
 * Guards each Play services call with mInProgress. begin sets the flag or throws, and the listener
 * from whenDone clears it when the task completes, whether it succeeded or not. So each object
 * runs one request at a time, and callers must wait for completion before sending the next.
 * Outcomes are only logged.
 */
package com.sollario.infinity.location.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sollario.infinity.location.helpers.GeofenceUtils;

import java.util.List;

/**
 * Registers geofences with Play services; their transitions are broadcast on
 * GeofenceUtils.ACTION_RECEIVE_GEOFENCE.
 */
public class GeofenceRequester {
    protected final Context mContext;
    /**
     * True from begin until the completion callback runs.
     */
    private boolean mInProgress = false;

    public GeofenceRequester(Context context) {
        mContext = context;
    }

    public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
        begin();
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so all
        // fences report through the same broadcast.
        PendingIntent intent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(GeofenceUtils.ACTION_RECEIVE_GEOFENCE), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.getGeofencingClient(mContext).addGeofences(request, intent)
                .addOnCompleteListener(whenDone("Adding geofences"));
    }

    /**
     * Starts a request; throws UnsupportedOperationException while the previous one is in progress.
     */
    protected void begin() throws UnsupportedOperationException {
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        mInProgress = true;
    }

    /**
     * Ends the request in progress and logs a failure.
     */
    protected OnCompleteListener<Void> whenDone(final String what) {
        return new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Cleared before the result check, so a failed request still frees the object for
                // the next one.
                mInProgress = false;
                if (!task.isSuccessful()) {
                    // A failure is logged only; callers of addGeofences or removeGeofencesById are
                    // not told.
                    Log.e("Geofencing", what + " failed", task.getException());
                }
            }
        };
    }
}
