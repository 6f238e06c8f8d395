/*
 * Holds listener interfaces; GetAccessListener has one callback, for when access is granted.
 */
package com.sollario.readersdkv3.components;

public class V3_Listeners {

    public interface GetAccessListener {
        void onAccessGranted();
    }
}
