/*
 * Turns the feed into InfinityGeoPush objects and keeps the last good result in mPushes.
 * sendUnfenced reads that list, so it sends something only after a successful parse. Fenced pushes
 * key their SimpleGeofence entries by id and are left to geofence transitions.
 */
package com.sollario.infinity.location.geofencing;

import android.content.Context;
import android.content.Intent;

import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.SimpleGeofence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the geofence feed, a JSON array of pushes:
 * [{"message":"...","fences":[{"id":"...","latitude":51.5,"longitude":-0.12,"radius":100,"transition":1}]},{"message":"..."}]
 * A push without fences is unfenced: it is sent at once, not on a transition.
 */
public class GeoFenceParser {
    private final GeofenceRequester mRequester;
    /**
     * Starts empty, so sendUnfenced before any parse sends nothing; a failed parse leaves the
     * previous list in place.
     */
    private ArrayList<InfinityGeoPush> mPushes = new ArrayList<InfinityGeoPush>();

    public GeoFenceParser(GeofenceRequester requester) {
        mRequester = requester;
    }

    /**
     * Returns the feed's pushes, or null when it does not parse.
     */
    public ArrayList<InfinityGeoPush> parse(String content) {
        try {
            JSONArray feed = new JSONArray(content);
            // Built in a local and published only when the whole feed parsed, so one bad item
            // drops the entire feed, not just part of it.
            ArrayList<InfinityGeoPush> pushes = new ArrayList<InfinityGeoPush>();
            for (int i = 0; i < feed.length(); i++) {
                JSONObject item = feed.getJSONObject(i);
                InfinityGeoPush push = new InfinityGeoPush();
                // getString throws when message is missing, which fails the whole parse; fences
                // are optional through optJSONArray.
                push.mMessage = item.getString("message");
                JSONArray fences = item.optJSONArray("fences");
                // An empty fences array counts as missing: mFences stays null and the push is
                // unfenced.
                if (fences != null && fences.length() > 0) {
                    push.mFences = new HashMap<String, SimpleGeofence>();
                    for (int j = 0; j < fences.length(); j++) {
                        JSONObject f = fences.getJSONObject(j);
                        SimpleGeofence fence = new SimpleGeofence();
                        fence.mId = f.getString("id");
                        fence.mLatitude = f.getDouble("latitude");
                        fence.mLongitude = f.getDouble("longitude");
                        // getDouble also accepts a numeric string, so "100" and 100 both give a
                        // radius of 100.0f.
                        fence.mRadius = (float) f.getDouble("radius");
                        fence.mTransitionType = f.getInt("transition");
                        // When two fences in one push share an id, the later one replaces the
                        // earlier.
                        push.mFences.put(fence.mId, fence);
                    }
                }
                pushes.add(push);
            }
            mPushes = pushes;
            return pushes;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Broadcasts each push of the last feed parsed that has no fences.
     */
    public void sendUnfenced(Context context) {
        for (InfinityGeoPush push : mPushes) {
            // Only null marks a push as unfenced, and parse guarantees null for an empty or
            // missing list.
            if (push.mFences == null) {
                Intent intent = new Intent(GeofenceUtils.ACTION_RECEIVE_GEOFENCE);
                intent.putExtra(GeofenceUtils.EXTRA_GEO_PUSH, push);
                // One broadcast per unfenced push, on the action GeoReceiverService can listen on.
                context.sendBroadcast(intent);
            }
        }
    }
}
