/*
 * Delegates the network check to RequestQueueSingleton.isConnected, so callers share one
 * connectivity answer.
 */
package com.sollario.httputils;

import android.content.Context;

import com.sollario.infinity.components.downloads.RequestQueueSingleton;

public class PS_HttpUtils {

    public static boolean isNetworkAvailable(Context context) {
        return RequestQueueSingleton.isConnected(context);
    }
}
