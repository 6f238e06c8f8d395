/*
 * Checks the state InfinityApplication builds when Robolectric starts it from the manifest:
 * platform flags, screen-size classes from resource qualifiers, the download manager's wiring and
 * the push config. Robolectric creates a fresh application for each test, so @Config qualifiers
 * apply before the flags are computed.
 */
package com.sollario.infinity;

import android.app.Application;

import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfinityApplicationTest {
    private final InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startsFromTheManifest() {
        // getInstance() returns the very object Robolectric created, so the static is set during
        // startup.
        assertSame(app, InfinityApplication.getInstance());
        assertFalse(app.isDynamic);
        assertTrue(app.detectSupplements);
        assertEquals(InfinityApplication.GOOGLE, app.mOperatingSystem);
        assertTrue(app.isGoogle);
        // Default qualifiers give a normal-size device from no Amazon manufacturer, so no tablet
        // or Kindle flag is set.
        assertFalse(app.isTab || app.isMidTab || app.isXLargeTab || app.isKindle);
        // The download manager holds back-references to the app and to a notification helper, both
        // expected set at startup.
        assertSame(app, app.getDownloadManager().application);
        assertNotNull(app.getDownloadManager().notificationHelper);
        assertEquals("1001", InfinityApplication.getPushSuiteConfig().mAppId);
        assertNotNull(RequestQueueSingleton.getInstance().getRequestQueue());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsAMidTablet() {
        // A large screen counts as a mid tablet only, and isTablet(app) agrees with the isTab
        // flag.
        assertTrue(app.isTab && app.isMidTab && !app.isXLargeTab);
        assertTrue(InfinityApplication.isTablet(app));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void xlargeScreenIsAnXLargeTablet() {
        assertTrue(app.isTab && !app.isMidTab && app.isXLargeTab);
    }

    @Test
    public void amazonDeviceIsAKindle() {
        // The manufacturer is changed after startup, and the test reads the isKindle() method, not
        // the isKindle field.
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(app.isKindle());
    }

    @Test
    public void mainActivityStartsNoGeofenceWorkWithoutPlayServices() {
        // A full MainActivity setup with Play services missing must start no service and show no
        // dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf((Application) app).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
