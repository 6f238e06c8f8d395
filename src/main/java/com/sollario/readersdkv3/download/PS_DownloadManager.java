/*
 * Holds the application and notification helper it was built with, as final public fields other
 * download code can read.
 */
package com.sollario.readersdkv3.download;

import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;

public class PS_DownloadManager {
    public final V3_Application application;
    public final PS_NotificationHelper notificationHelper;

    public PS_DownloadManager(V3_Application application, PS_NotificationHelper notificationHelper) {
        this.application = application;
        this.notificationHelper = notificationHelper;
    }
}
