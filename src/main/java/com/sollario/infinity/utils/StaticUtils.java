/*
 * Tells whether Google Play services is usable: true only when GoogleApiAvailability reports
 * SUCCESS, false for missing, outdated or disabled services.
 */
package com.sollario.infinity.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class StaticUtils {

    public static boolean checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
