/*
 * A push message and its fences, Serializable so it can travel in intent extras and in the saved
 * fences file.
 */
package com.sollario.infinity.location.models;

import java.io.Serializable;
import java.util.HashMap;

public class InfinityGeoPush implements Serializable {
    public String mMessage;
    /** The push's fences by id; null for a push without fences. */
    public HashMap<String, SimpleGeofence> mFences;
}
