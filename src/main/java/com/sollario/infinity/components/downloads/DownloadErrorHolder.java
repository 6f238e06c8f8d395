/*
 * Maps a Volley error to one of four DownloadError values, so callers report failures without
 * depending on Volley's error classes.
 */
package com.sollario.infinity.components.downloads;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class DownloadErrorHolder {

    public enum DownloadError {
        NO_CONNECTION,
        TIMEOUT,
        SERVER_ERROR,
        OTHER
    }

    public static DownloadError volleyErrorToDownloadError(VolleyError error) {
        if (error instanceof NoConnectionError) {
            return DownloadError.NO_CONNECTION;
        }
        if (error instanceof TimeoutError) {
            return DownloadError.TIMEOUT;
        }
        if (error instanceof ServerError) {
            return DownloadError.SERVER_ERROR;
        }
        // Any other error, such as an AuthFailureError or a ParseError, falls to OTHER; so does
        // null.
        return DownloadError.OTHER;
    }
}
