/*
 * Starts geofencing on launch through a fresh GeofenceHelper. It starts it again with another
 * fresh helper when the settings screen opened under that request code returns.
 */
package com.sollario.infinity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollario.infinity.components.helpers.GeofenceHelper;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new helper on each creation, so no helper state carries over between activity
        // instances.
        new GeofenceHelper().initialise(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the location settings that GeofenceHelper's dialog opened. The first helper
        // stays marked as working, so a new one starts again.
        if (requestCode == 786) {
            new GeofenceHelper().initialise(this);
        }
    }
}
