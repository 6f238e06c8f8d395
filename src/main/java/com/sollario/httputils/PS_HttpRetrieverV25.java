/*
 * Wraps the caller's listener in a Relay, which V2 calls; the Relay forwards each result and
 * remembers a fresh body. The caller then judges that body. fileParsedCorrectly writes it to the
 * cache file. fileDidNotParse forgets it, may serve the cached copy instead, and may delete that
 * copy. Both must come after finished, since they read or clear the Relay's stored body.
 */
package com.sollario.httputils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PS_HttpRetrieverV2's download with a cached copy of each URL in a folder under the app's files
 * dir. The listener's importantInfo is false for a fresh download and true for a cached copy.
 */
public class PS_HttpRetrieverV25 extends PS_HttpRetrieverV2 {

    public interface HttpRetrieverListenerV25 {
        void finished(String content, boolean importantInfo);
        void failed(DownloaderException e);
        void cancelled();
    }

    /** Passes V2's callbacks on to the V25 listener and keeps the body downloaded. */
    private static class Relay implements HttpRetrieverListenerV2 {
        private final HttpRetrieverListenerV25 mListener;
        /**
         * Set only by a fresh download. It is null before one arrives, after a failure, and after
         * fileDidNotParse.
         */
        private String mContent;

        Relay(HttpRetrieverListenerV25 listener) {
            mListener = listener;
        }

        @Override
        public void finished(String response) {
            mContent = response;
            mListener.finished(response, false);
        }

        @Override
        public void failed(DownloaderException e) {
            mListener.failed(e);
        }

        @Override
        public void cancelled() {
            mListener.cancelled();
        }
    }

    private final Relay mRelay;

    public PS_HttpRetrieverV25(Context context, String url, HttpRetrieverListenerV25 listener) {
        // Going through a private constructor lets one Relay be both V2's listener and this
        // object's mRelay, since Java allows no local variable before a this() call.
        this(context, url, new Relay(listener));
    }

    private PS_HttpRetrieverV25(Context context, String url, Relay relay) {
        super(context, url, relay);
        mRelay = relay;
    }

    /**
     * Saves the body downloaded as the cached copy of the URL. Does nothing when nothing was
     * downloaded, as for a cached copy handed back by fileDidNotParse.
     */
    public void fileParsedCorrectly(Context context, String url, String folder, boolean importantInfo) {
        if (mRelay.mContent == null) {
            return;
        }
        File cached = cachedCopy(context, url, folder);
        // Creates the folder on the first save. The result is ignored because an existing folder
        // also returns false.
        cached.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(cached);
            try {
                out.write(mRelay.mContent.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            // A write failure is only logged; the listener is not told.
            e.printStackTrace();
        }
    }

    /**
     * With giveCached, hands the cached copy to finished(copy, true) before returning, or calls
     * failed with BADDOWNLOAD_NOCACHE when there is none. With deleteCached, deletes the copy.
     */
    public void fileDidNotParse(Context context, String url, String folder, boolean importantInfo, boolean giveCached, boolean deleteCached) {
        File cached = cachedCopy(context, url, folder);
        // The body downloaded did not parse, so it is not kept as the cached copy.
        mRelay.mContent = null;
        if (giveCached) {
            String copy = null;
            try {
                copy = readFully(new FileInputStream(cached));
            }
            catch (IOException e) {
                // No cached copy.
            }
            if (copy != null) {
                // Called directly on the caller's thread, not through the AsyncTask; true marks
                // the content as the cached copy.
                mRelay.mListener.finished(copy, true);
            }
            else {
                mRelay.mListener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
            }
        }
        if (deleteCached) {
            // Runs after the giveCached branch, so one call can serve the copy and then remove it.
            cached.delete();
        }
    }

    private static File cachedCopy(Context context, String url, String folder) {
        // The file is named by the hex of the URL's hashCode. For example, "abc" hashes to 96354
        // and gives file "17862". A negative hash such as -1 gives "ffffffff".
        return new File(new File(context.getFilesDir(), folder), Integer.toHexString(url.hashCode()));
    }
}
