/*
 * Routes URL downloads through one shared Volley queue backed by two disk caches: a temporary
 * cache that the queue itself uses, and a permanent cache that is filled only through fileWasGood.
 * download first answers from a fresh permanent-cache entry. Otherwise it adds the caller's
 * listener to a per-URL list and enqueues a request; every call for the same URL joins that list
 * and still enqueues its own request. Success or a final failure is sent to every listener in the
 * list, and then the list is dropped. Failed attempts are counted per URL so retries stay limited.
 * initalizeQueue must run before download, the caches or the listener maps are used.
 */
package com.sollario.infinity.components.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.components.downloads.customrequest.CacheEntryRequest;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A single lazily created instance; every field stays null until initalizeQueue runs.
 */
public class RequestQueueSingleton {

    /**
     * onAddedToDownloadQueue fires for all listeners registered at the moment a request is
     * enqueued. When offline, onFailure can be followed by onSuccess carrying a stale
     * permanent-cache entry.
     */
    public interface DownloadListener {
        void onSuccess(String url, boolean fromCache, Cache.Entry entry);
        void onFailure(String url, DownloadErrorHolder.DownloadError error);
        void onAddedToDownloadQueue();
    }

    private static RequestQueueSingleton mInstance;
    private RequestQueue mRequestQueue;
    private Cache mTempCache;
    private Cache mPermCache;
    private ImageLoader mImageLoader;
    /**
     * Maps each URL to the listeners waiting on it. The map and each list have their own locks,
     * and the map lock is always taken first when both are held.
     */
    private HashMap<String, ArrayList<DownloadListener>> mListeners;
    /**
     * Counts failed attempts per URL; the entry is removed on success or on a final failure.
     */
    private HashMap<String, Integer> mErrorCount;

    private RequestQueueSingleton() {
    }

    public static synchronized RequestQueueSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton();
        }
        return mInstance;
    }

    /**
     * The null check makes repeated calls no-ops. The temp cache lives in a "temp" subfolder of
     * the permanent cache folder, and each cache is capped at 1024*1024*1024 = 1073741824 bytes.
     */
    public void initalizeQueue(String cacheFilePath) {
        if(mRequestQueue == null) {
            File tempCacheLocation = new File(cacheFilePath +"/temp");
            File permCacheLocation = new File(cacheFilePath);
            mTempCache = new DiskBasedCache(tempCacheLocation, 1024 * 1024 * 1024);
            mTempCache.initialize();
            mPermCache = new DiskBasedCache(permCacheLocation, 1024 * 1024 * 1024);
            mPermCache.initialize();
            BasicNetwork network = new BasicNetwork(new HurlStack());
            // The queue is built over the temp cache, so nothing it caches reaches the permanent
            // cache directly.
            mRequestQueue = new MyRequestQueue(mTempCache, network, 4);
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the limit of 20 counts bitmaps, not bytes.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
            mListeners = new HashMap<String, ArrayList<DownloadListener>>();
            mErrorCount = new HashMap<String, Integer>();
            mRequestQueue.start();
        }
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Before initalizeQueue has run, the request is silently dropped.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        if (mRequestQueue != null) {
            mRequestQueue.add(req);
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void download(final Context appContext,String url, DownloadListener listener) {
        download(appContext, url,false, listener);
    }

    /**
     * With skipCache false, the permanent-cache entry is kept even when stale, so it can serve as
     * an offline fallback.
     */
    public void download(final Context appContext,String url, boolean skipCache, DownloadListener listener) {
        try {
            Cache.Entry entry = null;
            if(!skipCache) {
                synchronized (mPermCache) {
                    entry = mPermCache.get(url);
                }
                // The entry counts as fresh only if it is neither expired nor due for refresh; in
                // that case the listener map and the queue are never touched.
                if (entry != null && !entry.isExpired() && !entry.refreshNeeded()) {
                    listener.onSuccess(url, true, entry);
                    return;
                }
            }
            synchronized (mListeners) {
                ArrayList<DownloadListener> listeners = mListeners.get(url);
                if(listeners != null) {
                    if(listener != null) {
                        synchronized (listeners) {
                            listeners.add(listener);
                        }
                    }
                } else {
                    listeners = new ArrayList<>();
                    if (listener != null) {
                        listeners.add(listener);
                    }
                    mListeners.put(url, listeners);
                }
            }
            if(isConnected(appContext)) {
                // Listeners hear about the enqueue before the request is actually added.
                feedAddedToDownload(url);
                CacheEntryRequest.CacheEntrySuccessListener successListener = new CacheEntryRequest.CacheEntrySuccessListener() {
                    @Override
                    public void onSuccess(String returnedURL, Cache.Entry entry) {
                        feedSuccess(returnedURL, false, entry);
                        synchronized (mErrorCount) {
                            mErrorCount.remove(returnedURL);
                        }
                    }
                };
                CacheEntryRequest.CacheEntryFailureListener failureListener = new CacheEntryRequest.CacheEntryFailureListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    // A worked trace: the first failure finds no count, stores 1 and retries; the
                    // second stores 2 and retries; the third sees 2 >= 2 and reports failure. That
                    // makes at most three attempts per request.
                    public void onErrorSFResponse(String url,  CacheEntryRequest cr, VolleyError error) {
                        Integer errors = 0;
                        synchronized (mErrorCount) {
                            errors = mErrorCount.get(url);
                        }
                        if (errors == null) {
                            errors = 0;
                        }
                        if (errors >= 2) {
                            feedFailure(url, DownloadErrorHolder.volleyErrorToDownloadError(error));
                            synchronized (mErrorCount) {
                                mErrorCount.remove(url);
                            }
                        } else {
                            errors = errors + 1;
                            synchronized (mErrorCount) {
                                mErrorCount.put(url, errors);
                            }
                            // Only a NoConnectionError caused by UnknownHostException stops the
                            // retries early.
                            if (shouldRetryDownload(error)) {
                                retryDownload(cr);
                            } else {
                                feedFailure(url, DownloadErrorHolder.volleyErrorToDownloadError(error));
                                synchronized (mErrorCount) {
                                    mErrorCount.remove(url);
                                }
                            }
                        }
                    }
                };

                CacheEntryRequest cr = new CacheEntryRequest(url, successListener, failureListener);
                // In Volley this skips both reading the response from the queue's cache and
                // writing it there.
                cr.setShouldCache(false);
                // Tagging with the listener lets cancelDownload cancel this request through
                // cancelAll(listener).
                cr.setTag(listener);
                getRequestQueue().add(cr);
            } else {
                // When offline, the caller is told NO_CONNECTION and unregistered, and then gets
                // the stale permanent entry if one was found. Its URL list stays in the map, even
                // if it is now empty.
                listener.onFailure(url, DownloadErrorHolder.DownloadError.NO_CONNECTION);
                stopListening(url, listener);
                if(!skipCache && entry != null) {
                    listener.onSuccess(url, true, entry);
                }
                synchronized (mErrorCount) {
                    mErrorCount.remove(url);
                }
            }
        } catch (Exception ex) {
            // Any exception ends the call with only a stack trace; no further callback is made for
            // it.
            ex.printStackTrace();
        }
    }

    /**
     * Removes just this listener. The list stays in the map even when empty, so later feed calls
     * still find it.
     */
    public void stopListening(String url, DownloadListener listener) {
        ArrayList<DownloadListener> listeners = null;
        synchronized (mListeners) {
            listeners = mListeners.get(url);
        }
        if(listeners != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Removes every listener for the URL, not just this one. It then cancels only the requests
     * tagged with this listener. A null listener does nothing.
     */
    public void cancelDownload(String url, DownloadListener listener) {
        if (listener != null) {
            try {
                synchronized (mListeners) {
                    mListeners.remove(url);
                }
                mRequestQueue.cancelAll(listener);
            } catch (Exception ex) {
				ex.printStackTrace();
            }
        }
    }

    /**
     * For each URL, the first listener in its list is used as the cancel tag. URLs with empty
     * lists are skipped and stay in the map.
     */
    public void cancelAllDownloads() {
	    try {
		    // Iterate over a copy, since cancelDownload removes entries from mListeners
		    Set<Map.Entry<String, ArrayList<DownloadListener>>> set = new HashSet<>(mListeners.entrySet());
		    ArrayList<DownloadListener> listeners = null;
		    for(Map.Entry<String, ArrayList<DownloadListener>> entry : set) {
			    listeners = entry.getValue();
			    if(listeners != null && listeners.size() > 0) {
				    cancelDownload(entry.getKey(), listeners.get(0));
			    }
		    }
	    } catch (Exception ex) {
		    ex.printStackTrace();
	    }
    }

    /**
     * Callbacks run while the map lock is held. Removing the URL afterwards means a later download
     * of it starts a new list.
     */
    private void feedSuccess(String url, boolean fromCache, Cache.Entry entry) {
        ArrayList<DownloadListener> listeners = null;
        synchronized (mListeners) {
            listeners = mListeners.get(url);
            if(listeners != null) {
                synchronized (listeners) {
                    for(DownloadListener dl : listeners) {
                        dl.onSuccess(url, fromCache, entry);
                    }
                }
            }
            mListeners.remove(url);
        }
    }

    private void feedFailure(String url, DownloadErrorHolder.DownloadError error) {
        ArrayList<DownloadListener> listeners = null;
        synchronized (mListeners) {
            listeners = mListeners.get(url);
            if(listeners != null) {
                synchronized (listeners) {
                    for(DownloadListener dl : listeners) {
                        dl.onFailure(url, error);
                    }
                }
            }
            mListeners.remove(url);
        }
    }

    /**
     * Unlike the feed methods for success and failure, this one leaves the list registered,
     * because the request is still pending.
     */
    private void feedAddedToDownload(String url) {
        ArrayList<DownloadListener> listeners = null;
        synchronized (mListeners) {
            listeners = mListeners.get(url);
        }
        if(listeners != null) {
            synchronized (listeners) {
                for(DownloadListener dl : listeners) {
                    dl.onAddedToDownloadQueue();
                }
            }
        }
    }

    /**
     * Retrying is the default; any other error, or a null error, returns true.
     */
    private boolean shouldRetryDownload(VolleyError error) {
        boolean retry = true;
        if (error != null && error instanceof NoConnectionError) {
            Throwable e = error.getCause();
            if (e != null && e instanceof UnknownHostException) {
                retry = false;
            }
        }
        return retry;
    }

    /**
     * Re-adds the same request object, so its tag and listeners carry over.
     */
    private void retryDownload(CacheEntryRequest cr) {
        getRequestQueue().add(cr);
    }

    /**
     * This is the only method shown that writes to the permanent cache, which download reads
     * before going to the network.
     */
    public void fileWasGood(String url, Cache.Entry entry) {
        synchronized (mPermCache) {
            mPermCache.put(url, entry);
        }
    }

    /**
     * Removes the URL's entry from the temp cache only; the permanent cache is untouched.
     */
    public void fileWasBad(String url) {
        synchronized (mTempCache) {
            mTempCache.remove(url);
        }
    }

    public Cache.Entry getPermCacheEntry(String url) {
        synchronized (mPermCache) {
            return mPermCache.get(url);
        }
    }

    public Cache.Entry getTempCacheEntry(String url) {
        synchronized (mTempCache) {
            return mTempCache.get(url);
        }
    }

    public static NetworkInfo getNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * A null active network, as when no network is up, counts as not connected.
     */
    public static boolean isConnected(Context context){
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected());
    }
}
