/*
 * Drives geofence setup against a local HTTP server serving a four-entry feed, then checks what
 * GeofenceHelper, GeoReceiverService and the app's files end up with. All tests share the app
 * instance, a paused executor that holds AsyncTask work until runAll, and a TestServer whose
 * status and body a test may change between rounds. Registration finishes asynchronously and is
 * seen only through its log entries, so a setup() that yields fences is followed by
 * waitForFailedRegistrations before anything about it is asserted.
 */
package com.sollario.infinity;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.sollario.infinity.components.helpers.GeofenceHelper;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.services.GeoReceiverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * Two entries share fence shop-1 with transitions 1 and 2, which the first test expects merged
     * into one fence with ENTER|EXIT (1|2 = 3); cafe-2 uses 4, expected back as DWELL; the last
     * entry has no fences and is expected as a plain broadcast instead of a fence.
     */
    private static final String FEED = "["
            + "{\"message\":\"Sale today\",\"fences\":[{\"id\":\"shop-1\",\"latitude\":51.5,\"longitude\":-0.12,\"radius\":100,\"transition\":1}]},"
            + "{\"message\":\"Goodbye\",\"fences\":[{\"id\":\"shop-1\",\"latitude\":51.5,\"longitude\":-0.12,\"radius\":100,\"transition\":2}]},"
            + "{\"message\":\"Stay a while\",\"fences\":[{\"id\":\"cafe-2\",\"latitude\":51.6,\"longitude\":-0.1,\"radius\":50,\"transition\":4}]},"
            + "{\"message\":\"Hello\"}]";

    /**
     * Robolectric builds the application from the manifest, so this cast holds only while the
     * manifest names InfinityApplication.
     */
    private final InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // Routes every AsyncTask to the paused executor, so downloads run only at
        // background.runAll() and setup() controls when background work and main-looper delivery
        // happen.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new TestServer();
        // Must come before the app sends requests; every request gets FEED with status 200 until a
        // test changes status or body.
        server.proxyFixedHosts();
        server.body = FEED;
    }

    @After
    public void tearDown() {
        // Clears the proxy properties so the next test's requests aren't sent to this stopped
        // server.
        server.close();
    }

    /**
     * Starts setup, runs the queued download on this thread, then idles the main looper so results
     * posted back are handled; without runAll the download would stay queued.
     */
    private GeofenceHelper setup() {
        GeofenceHelper helper = new GeofenceHelper();
        helper.setupGeofences(app);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    /** Waits for the registration to end; Play services are missing here, so it fails. */
    private void waitForFailedRegistrations(final int count) throws Exception {
        // Entries under the tag accumulate through a test, so the second setup waits for a count
        // of 2, not 1.
        TestServer.waitFor(() -> ShadowLog.getLogsForTag("Geofencing").size() == count);
    }

    /**
     * Linear search by request id; returns null when no fence has that id, which would make the
     * callers' getTransitionTypes() throw.
     */
    private Geofence geofence(GeofenceHelper helper, String id) {
        for (Geofence geofence : helper.mCurrentGeofences) {
            if (geofence.getRequestId().equals(id)) {
                return geofence;
            }
        }
        return null;
    }

    /**
     * The shadow's broadcast list grows through the whole test, so a count taken after a later
     * setup includes earlier broadcasts.
     */
    private List<Intent> unfencedBroadcasts() {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf((Application) app).getBroadcastIntents()) {
            if (GeofenceUtils.ACTION_RECEIVE_GEOFENCE.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void setupRegistersTheFeedsFencesAndFallsBackToTheCachedFeed() throws Exception {
        GeofenceHelper helper = setup();
        waitForFailedRegistrations(1);

        // Through a proxy the recorded URI is absolute, so only its end is compared; the path
        // carries the app id 1001 plus the key and secret query parameters.
        assertTrue(server.requests.get(0).endsWith("/geofences/1001/2/2?key=infinity-push-key&secret=infinity-push-secret"));
        // The started service's filter action ends in the app id; the last test shows the service
        // acting on broadcasts sent to its filter action.
        Intent service = shadowOf((Application) app).getNextStartedService();
        assertEquals(GeoReceiverService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.sollario.infinity.ACTION_RECEIVE_GEOFENCE_1001", service.getStringExtra("filter"));
        // fences.bodge and exactly one file under feeds are written from the successful response;
        // later rounds fall back to that cached feed.
        File fences = app.getFileStreamPath("fences.bodge");
        assertTrue(fences.exists());
        assertEquals(1, new File(app.getFilesDir(), "feeds").list().length);
        // Only the fence-less Hello entry is broadcast directly.
        List<Intent> unfenced = unfencedBroadcasts();
        assertEquals(1, unfenced.size());
        assertEquals("Hello", ((InfinityGeoPush) unfenced.get(0).getSerializableExtra(GeofenceUtils.EXTRA_GEO_PUSH)).mMessage);
        // Four entries give two fences because both shop-1 entries collapse into one id.
        assertEquals(2, helper.mCurrentGeofences.size());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, geofence(helper, "shop-1").getTransitionTypes());
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, geofence(helper, "cafe-2").getTransitionTypes());

        // Second round: a 500 response with fences.bodge backdated to 0; the request count
        // reaching 2 shows a request still goes out, fences are rebuilt from the cached feed, and
        // the timestamp staying 0 shows the failure did not rewrite the file.
        server.status = 500;
        fences.setLastModified(0);
        helper = setup();
        waitForFailedRegistrations(2);
        assertEquals(2, server.requests.size());
        assertEquals(2, helper.mCurrentGeofences.size());
        assertEquals(3, geofence(helper, "shop-1").getTransitionTypes());
        assertEquals(0, fences.lastModified());
        // Staying at 1 means the fallback round sent no new Hello broadcast.
        assertEquals(1, unfencedBroadcasts().size());

        // Third round: with the cached feed removed and the server still failing, a request is
        // made but the helper ends with no fences, so no registration wait follows.
        for (File cached : new File(app.getFilesDir(), "feeds").listFiles()) {
            cached.delete();
        }
        helper = setup();
        assertEquals(3, server.requests.size());
        assertTrue(helper.mCurrentGeofences.isEmpty());
    }

    @Test
    public void initialiseStartsNothingWithoutGoogleOrPlayServices() {
        // initialise takes an Activity, so a fully set-up one is built; isGoogle is then flipped
        // by hand on the shared app.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.isGoogle = false;
        GeofenceHelper helper = new GeofenceHelper();
        helper.initialise(activity);
        assertFalse(helper.isAlreadyWorking);

        // With isGoogle true, Play services are still missing, so the helper must start no work,
        // no service, no dialog and no request.
        app.isGoogle = true;
        helper.initialise(activity);
        assertFalse(helper.isAlreadyWorking);
        assertNull(shadowOf((Application) app).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void receiverServiceShowsPushesOnItsFilterAndAfterARestart() {
        // Started with the filter extra, the service listens on that action; startCommand(0, 1)
        // delivers the intent to onStartCommand.
        GeoReceiverService service = Robolectric.buildService(GeoReceiverService.class,
                new Intent(app, GeoReceiverService.class).putExtra("filter", "test.FIRST")).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        InfinityGeoPush push = new InfinityGeoPush();
        push.mMessage = "Sale today";
        // The broadcast reaches the receiver only when the main looper idles.
        app.sendBroadcast(new Intent("test.FIRST").putExtra(GeofenceUtils.EXTRA_GEO_PUSH, push));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Sale today", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());

        // Simulates a restart: a null intent carries no filter extra, so the action is expected to
        // come from the stored receiverKey preference.
        app.getSharedPreferences("geoFencePreferences", Context.MODE_PRIVATE).edit().putString("receiverKey", "test.RESTART").commit();
        service.onStartCommand(null, 0, 2);
        push.mMessage = "Hello";
        app.sendBroadcast(new Intent("test.RESTART").putExtra(GeofenceUtils.EXTRA_GEO_PUSH, push));
        // Both the stored and the original action are broadcast; the count going from 1 to 2 means
        // exactly one of them adds a notification.
        app.sendBroadcast(new Intent("test.FIRST").putExtra(GeofenceUtils.EXTRA_GEO_PUSH, push));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(manager).size());
    }
}
