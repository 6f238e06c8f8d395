/*
 * A RequestQueue that only passes its cache, network and worker thread count to Volley's
 * constructor, adding no behaviour.
 */
package com.sollario.infinity.components.downloads;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

public class MyRequestQueue extends RequestQueue {

    public MyRequestQueue(Cache cache, Network network, int threadPoolSize) {
        super(cache, network, threadPoolSize);
    }
}
