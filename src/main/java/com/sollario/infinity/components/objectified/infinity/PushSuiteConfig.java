/*
 * Plain holder for the push app id, key and secret, set by InfinityApplication.
 */
package com.sollario.infinity.components.objectified.infinity;

public class PushSuiteConfig {
    public String mAppId;
    public String mKey;
    public String mSecret;
}
