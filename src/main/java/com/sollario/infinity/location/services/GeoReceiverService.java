/*
 * Keeps one dynamically registered receiver at a time: each start with a filter replaces it, and
 * onDestroy removes it. A broadcast carrying a push is shown at once. Any other broadcast is read
 * as a geofencing event and matched against the saved pushes by request id and transition bit.
 * START_STICKY lets the system restart the service with a null intent, hence the preference
 * fallback.
 */
package com.sollario.infinity.location.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sollario.infinity.R;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.SimpleGeofence;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on the action GeofenceHelper gives it in the "filter" extra (after a restart with no
 * intent, the "receiverKey" it stored) and shows the pushes that arrive: an unfenced push sent
 * with the broadcast, or, on a geofence transition, each push in fences.bodge with a triggered
 * fence for that transition.
 */
public class GeoReceiverService extends Service {
    private BroadcastReceiver mReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If neither source gives a filter, the service keeps its old receiver, or none.
        String filter = intent != null
                ? intent.getStringExtra("filter")
                : getSharedPreferences("geoFencePreferences", Context.MODE_PRIVATE).getString("receiverKey", null);
        if (filter != null) {
            if (mReceiver != null) {
                // The old receiver is removed first, so repeated starts never leave two listening,
                // which would show each push twice.
                unregisterReceiver(mReceiver);
            }
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    onGeofenceBroadcast(received);
                }
            };
            // Registered on the service, so it listens only while the service lives.
            registerReceiver(mReceiver, new IntentFilter(filter));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void onGeofenceBroadcast(Intent intent) {
        InfinityGeoPush push = (InfinityGeoPush) intent.getSerializableExtra(GeofenceUtils.EXTRA_GEO_PUSH);
        // Checked first, because an unfenced push arrives as an extra and is not a geofencing
        // event.
        if (push != null) {
            showPush(push);
            return;
        }
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An intent that is not a geofencing event, or that carries an error, leaves triggered
        // null and is ignored.
        List<Geofence> triggered = event == null || event.hasError() ? null : event.getTriggeringGeofences();
        if (triggered == null) {
            return;
        }
        int transition = event.getGeofenceTransition();
        for (InfinityGeoPush fenced : readFences()) {
            if (fenced.mFences == null) {
                continue;
            }
            for (Geofence geofence : triggered) {
                SimpleGeofence fence = fenced.mFences.get(geofence.getRequestId());
                // transition is one flag, so the AND tests whether the fence asked for it. A fence
                // with 3 (ENTER and EXIT) matches an exit of 2; a fence with 1 does not.
                if (fence != null && (fence.mTransitionType & transition) != 0) {
                    showPush(fenced);
                    // Stops at the first match, so a push with two triggered fences is shown once
                    // per event.
                    break;
                }
            }
        }
    }

    /**
     * The pushes GeofenceHelper saved with the last feed, or none.
     */
    @SuppressWarnings("unchecked")
    private List<InfinityGeoPush> readFences() {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFileStreamPath("fences.bodge")));
            try {
                // The file must hold a List of InfinityGeoPush; anything else throws and is caught
                // below.
                return (List<InfinityGeoPush>) in.readObject();
            }
            finally {
                in.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<InfinityGeoPush>();
        }
    }

    /**
     * One notification per message: the same push shown again replaces its notification.
     */
    private void showPush(InfinityGeoPush push) {
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(push.mMessage)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the message's hashCode: "abc" gives 96354, and the same message
        // shown again replaces that notification.
        manager.notify(push.mMessage.hashCode(), notification);
    }
}
