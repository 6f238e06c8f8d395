/*
 * Exercises V3_Application's publication lookups, the edition list download, feedback text, page
 * paths, network check, reader hooks, the download notification and IndexedHashMap. Downloads go
 * through TestServer with the JVM proxy and a paused AsyncTask executor, so each round runs the
 * background work and then idles the main looper before asserting. The other tests call the app
 * directly and read results back through Robolectric shadows.
 */
package com.sollario.readersdkv3;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.sollario.infinity.TestServer;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class V3_ApplicationTest {
    private final V3_Application app = (V3_Application) RuntimeEnvironment.getApplication();

    /**
     * Builds a publication whose editions carry only the given guids, in the given order.
     */
    private static PS_Publication publication(String... editionGuids) {
        PS_Publication publication = new PS_Publication();
        for (String guid : editionGuids) {
            PS_Edition edition = new PS_Edition();
            edition.editionguid = guid;
            publication.editions.add(edition);
        }
        return publication;
    }

    @Test
    public void editionsAreLookedUpInTheSelectedPublication() {
        // getEditions() returns null, not an empty list, while no publication exists.
        assertNull(app.getEditions());
        app.publications.add(publication("a1", "a2"));
        app.publications.add(publication("b1"));

        assertEquals("a1", app.getEditions().get(0).editionguid);
        assertEquals("a2", app.getEdition("a2").editionguid);
        // Selecting publication 1 scopes getEditions and getEdition to it, so a2 is no longer
        // found, yet getLatestEdition still returns a1 from publication 0.
        app.selectedPublication = 1;
        assertEquals(1, app.getEditions().size());
        assertNull(app.getEdition("a2"));
        assertEquals("b1", app.getEdition("b1").editionguid);
        assertEquals("a1", app.getLatestEdition().editionguid);
    }

    @Test
    public void redownloadEditionsReplacesThePublicationsAndKeepsThemOnFailure() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The requested guid comes from the first publication in the app settings.
        String guid = app.getAppSettingsManager().getAppSettings().publications.get(0).GUID;
        try (TestServer server = new TestServer()) {
            server.proxyFixedHosts();
            // The XML gives a name but no guid, so the guid asserted on the result must come from
            // the request.
            server.body = "<publication name=\"Daily\"><edition guid=\"e1\"/><edition guid=\"e2\" supplement=\"true\"/></publication>";
            app.redownloadEditions();
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();

            // The proxied URI is absolute, so only the path and query holding the guid are
            // compared.
            assertTrue(server.requests.get(0).endsWith("/list_editions_android.aspx?includepubname=true&publicationguid=" + guid));
            PS_Publication downloaded = app.publications.get(0);
            assertEquals(guid, downloaded.guid);
            assertEquals(Arrays.asList("e1", "e2"), Arrays.asList(downloaded.editions.get(0).editionguid, downloaded.editions.get(1).editionguid));
            // Only e2 has supplement="true", so only it is marked as a supplement.
            assertFalse(downloaded.editions.get(0).isSupplement);
            assertTrue(downloaded.editions.get(1).isSupplement);

            // On a 500 the request is still made, but the list and the very same publication
            // object are kept.
            server.status = 500;
            app.redownloadEditions();
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, server.requests.size());
            assertEquals(1, app.publications.size());
            assertSame(downloaded, app.publications.get(0));
        }
    }

    @Test
    public void feedbackBodyDescribesAppAndDevice() {
        // trim drops any trailing newline so that split yields exactly the six labelled lines.
        String[] lines = app.getFeedbackEmailBody().trim().split("\n");
        assertEquals(6, lines.length);
        assertEquals("Android App_ID: com.sollario.infinity", lines[0]);
        // The UDID must be a lowercase hex UUID string with 8-4-4-4-12 digits.
        assertTrue(lines[1].matches("UDID: [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals("Device Model: " + Build.MODEL, lines[2]);
        assertEquals("OS Version: " + Build.VERSION.RELEASE, lines[3]);
        assertEquals("App Version: 1.0", lines[4]);
        assertEquals("Framework Version: 3.0", lines[5]);
    }

    @Test
    public void pagePathMakesTheEditionFolder() {
        // Page 3 of ed-1 maps to files/pdf/ed-1/3.pdf, and the ed-1 folder is created as a side
        // effect.
        String path = app.getPagePath(app, "ed-1", 3);
        assertEquals(new File(app.getFilesDir(), "pdf/ed-1/3.pdf").getPath(), path);
        assertTrue(new File(path).getParentFile().isDirectory());
        // The full PDF address is built from the edition id on a fixed host.
        assertEquals("http://psp3.reader-host.example/editions/ed-1/edition.pdf", app.getFullPDFLocation("ed-1"));
    }

    @Test
    public void networkCheckFollowsTheActiveNetwork() {
        // Robolectric's default active network is connected, so the check starts true; with no
        // active network info it must turn false.
        assertTrue(app.isNetworkAvailable());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(app.isNetworkAvailable());
    }

    @Test
    public void readerHooks() {
        // The link opens through an ACTION_VIEW intent that carries it as data.
        app.openReaderLink(app, "http://www.reader-host.example/story");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://www.reader-host.example/story"), started.getData());

        // A one-element array lets the anonymous listener record the call; it is read right after,
        // with no looper idle, so access must be granted synchronously.
        final boolean[] granted = {false};
        app.requestDownloadPermission(app, "p", "e", true, new V3_Listeners.GetAccessListener() {
            @Override
            public void onAccessGranted() {
                granted[0] = true;
            }
        });
        assertTrue(granted[0]);

        PS_AtexHandler.AtexObject atex = new PS_AtexHandler.AtexObject();
        atex.target = "page-2";
        // The object's target must be the first log entry under the Atex tag in this test.
        app.doAtexAction(app, atex);
        assertEquals("page-2", ShadowLog.getLogsForTag("Atex").get(0).msg);
    }

    @Test
    public void notificationShowsProgressUntilCompleted() {
        PS_NotificationHelper helper = app.getDownloadManager().notificationHelper;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is created and set to 40 percent; it carries the ongoing flag until
        // completed() removes it.
        helper.createNotification();
        helper.progressUpdate(40);

        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The RemoteViews are inflated so the progress bar's actual value can be read.
        View view = notification.contentView.apply(app, null);
        assertEquals(40, ((ProgressBar) view.findViewById(R.id.status_progress)).getProgress());

        helper.completed();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void indexedHashMapGivesValuesByPutPosition() {
        // Positions count puts, not keys: the re-put of a takes position 2 while size stays 2, and
        // positions 0 and 2 both give a's current value 3.
        IndexedHashMap<String, Integer> map = new IndexedHashMap<String, Integer>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("a", 3);
        assertEquals(2, map.size());
        assertEquals(Integer.valueOf(3), map.getByIndex(0));
        assertEquals(Integer.valueOf(3), map.getByIndex(2));
        // clear() resets positions, so the next put lands at index 0 again.
        map.clear();
        map.put("c", 4);
        assertEquals(Integer.valueOf(4), map.getByIndex(0));
    }
}
