/*
 * The application object. On creation it stores itself, and a PushSuiteConfig filled from string
 * resources, in statics. It sets isGoogle from the inherited mOperatingSystem and points the
 * download queue at a folder under the cache dir. Both statics are null until onCreate has run.
 */
package com.sollario.infinity;

import android.content.Context;

import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.readersdkv3.core.V3_Application;

import java.io.File;

public class InfinityApplication extends V3_Application {
    private static InfinityApplication instance;
    private static PushSuiteConfig pushSuiteConfig;

    public boolean isGoogle;

    public static InfinityApplication getInstance() {
        return instance;
    }

    public static PushSuiteConfig getPushSuiteConfig() {
        return pushSuiteConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isGoogle = GOOGLE.equals(mOperatingSystem);

        PushSuiteConfig config = new PushSuiteConfig();
        config.mAppId = getString(R.string.config_appId);
        config.mKey = getString(R.string.config_pushKey);
        config.mSecret = getString(R.string.config_pushSecret);
        // Published only after all three fields are set, so getPushSuiteConfig never hands out a
        // half-filled config.
        pushSuiteConfig = config;

        // The queue's disk cache lives under getCacheDir, which the system may clear when storage
        // runs low.
        RequestQueueSingleton.getInstance().initalizeQueue(new File(getCacheDir(), "downloads").getPath());
    }

    /**
     * V3_Application's test: true for large and xlarge screens.
     */
    public static boolean isTablet(Context context) {
        // Casts the application context, so the app's Application must be a V3_Application.
        return ((V3_Application) context.getApplicationContext()).isTablet();
    }

    public PS_HttpRetrieverV25 getHttpRetriever(Context context, String url, PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener) {
        // Returns a new retriever on each call. The caller must execute it, and an AsyncTask
        // instance can run only once.
        return new PS_HttpRetrieverV25(context, url, listener);
    }
}
