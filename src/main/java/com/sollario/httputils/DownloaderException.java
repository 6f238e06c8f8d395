/*
 * A checked exception that carries one ERROR code, also used as its message, so callers can switch
 * on error() instead of parsing the text.
 */
package com.sollario.httputils;

public class DownloaderException extends Exception {

    public enum ERROR {
        /** The download failed: no connection, or an answer other than 2xx. */
        BADDOWNLOAD,
        /** A cached copy was asked for and there is none. */
        BADDOWNLOAD_NOCACHE
    }

    private final ERROR mError;

    public DownloaderException(ERROR error) {
        super(error.name());
        mError = error;
    }

    public ERROR error() {
        return mError;
    }
}
