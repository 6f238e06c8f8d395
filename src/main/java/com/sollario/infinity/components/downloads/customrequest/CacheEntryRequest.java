/*
 * Runs a GET through Volley. On success it reports the URL with the parsed Cache.Entry. On failure
 * it reports the URL, the request itself and the error. Passing the URL with each result lets one
 * listener serve many requests at once.
 */
package com.sollario.infinity.components.downloads.customrequest;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET whose response is the Cache.Entry for its body and headers, ready for the caches.
 */
public class CacheEntryRequest extends Request<Cache.Entry> {

    public interface CacheEntrySuccessListener {
        void onSuccess(String url, Cache.Entry entry);
    }

    public interface CacheEntryFailureListener extends Response.ErrorListener {
        void onErrorSFResponse(String url, CacheEntryRequest cr, VolleyError error);
    }

    private final CacheEntrySuccessListener mSuccessListener;
    private final CacheEntryFailureListener mFailureListener;

    public CacheEntryRequest(String url, CacheEntrySuccessListener successListener, CacheEntryFailureListener failureListener) {
        // The failure listener doubles as Volley's ErrorListener held by the superclass.
        // deliverError is overridden below, so it is called through onErrorSFResponse instead.
        super(Method.GET, url, failureListener);
        mSuccessListener = successListener;
        mFailureListener = failureListener;
    }

    @Override
    protected Response<Cache.Entry> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry == null) {
            // The headers allow no caching: a plain entry, already expired.
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.responseHeaders = response.headers;
            entry.allResponseHeaders = response.allHeaders;
        }
        // The same entry is both the result and the cacheEntry, so Volley stores in its cache
        // exactly the object the listener receives. The fallback entry keeps ttl and softTtl at 0.
        return Response.success(entry, entry);
    }

    @Override
    protected void deliverResponse(Cache.Entry entry) {
        mSuccessListener.onSuccess(getUrl(), entry);
    }

    @Override
    public void deliverError(VolleyError error) {
        // The request is passed along so the listener can tell which of several requests failed.
        mFailureListener.onErrorSFResponse(getUrl(), this, error);
    }
}
