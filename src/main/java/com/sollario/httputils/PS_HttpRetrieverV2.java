/*
 * Runs one GET per task. doInBackground returns the body, or null for any failure. onPostExecute
 * turns that null into a BADDOWNLOAD failure, so a 2xx answer with an empty body still reaches
 * finished, with "". When the task is cancelled, AsyncTask calls onCancelled in place of
 * onPostExecute, so the listener hears exactly one of the three outcomes.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL in the background and hands its body, read as UTF-8, to the listener on the main
 * thread: finished for a 2xx answer, failed with BADDOWNLOAD for any other answer or a connection
 * error, cancelled when the task is cancelled.
 */
public class PS_HttpRetrieverV2 extends AsyncTask<Void, Void, String> {

    public interface HttpRetrieverListenerV2 {
        void finished(String response);
        void failed(DownloaderException e);
        void cancelled();
    }

    protected Context mContext;
    protected String mUrl;
    private HttpRetrieverListenerV2 mListener;

    public PS_HttpRetrieverV2(Context context, String url, HttpRetrieverListenerV2 listener) {
        mContext = context;
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            int code = connection.getResponseCode();
            // The range is inclusive: 200 and 299 pass, while 304 or 404 return null and are
            // reported as BADDOWNLOAD.
            if (code < 200 || code > 299) {
                return null;
            }
            return readFully(connection.getInputStream());
        }
        catch (IOException e) {
            return null;
        }
        finally {
            // connection is still null when URL parsing or openConnection threw, hence the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) {
            mListener.finished(response);
        }
        else {
            mListener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD));
        }
    }

    @Override
    protected void onCancelled() {
        mListener.cancelled();
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    protected static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Each pass appends only the bytes just read, so a last read of 300 bytes adds 300,
            // not the whole 8192 buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // All bytes are decoded at once, so a multi-byte character split across two reads is
            // still decoded whole.
            return out.toString("UTF-8");
        }
        finally {
            // The stream is closed both on success and when a read throws.
            in.close();
        }
    }
}
