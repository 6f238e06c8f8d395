/*
 * Robolectric tests of RequestQueueSingleton's download flow against a TestServer, plus
 * DownloadDbHelper's table. Each test gets a fresh server that answers "edition" and drives the
 * shared queue with Heard listeners. It waits for callbacks where delivery is asynchronous, then
 * asserts on what was heard and how many requests the server saw.
 */
package com.sollario.infinity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.volley.Cache;
import com.sollario.infinity.components.downloads.DownloadErrorHolder;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.db.DownloadDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    private final InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();
    private final RequestQueueSingleton queue = RequestQueueSingleton.getInstance();
    private TestServer server;

    /** Records what a listener hears, as "success <fromCache> <body>" and "failure <error>". */
    private static class Heard implements RequestQueueSingleton.DownloadListener {
        /**
         * Synchronized because waitUntilHeard polls it while callbacks may be adding to it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The last entry heard, kept so a test can pass it to fileWasGood.
         */
        Cache.Entry entry;

        @Override
        public void onSuccess(String url, boolean fromCache, Cache.Entry entry) {
            this.entry = entry;
            events.add("success " + fromCache + " " + new String(entry.data));
        }

        @Override
        public void onFailure(String url, DownloadErrorHolder.DownloadError error) {
            events.add("failure " + error);
        }

        /**
         * Not recorded, so events hold only outcomes.
         */
        @Override
        public void onAddedToDownloadQueue() {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.body = "edition";
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void waitUntilHeard(final Heard heard) throws Exception {
        // Blocks until at least one outcome has been recorded.
        TestServer.waitFor(() -> !heard.events.isEmpty());
    }

    @Test
    public void downloadReachesEveryListenerThenGoodFilesComeFromThePermanentCache() throws Exception {
        server.cacheControl = "max-age=3600";
        String url = server.url("/good");
        Heard first = new Heard();
        Heard second = new Heard();
        queue.download(app, url, first);
        queue.download(app, url, second);
        // Both listeners of the same URL must each hear one fresh success, fromCache false.
        waitUntilHeard(first);
        waitUntilHeard(second);
        assertEquals(Arrays.asList("success false edition"), first.events);
        assertEquals(Arrays.asList("success false edition"), second.events);

        queue.fileWasGood(url, first.entry);
        // Counted after fileWasGood, so any further request would show up as a difference.
        int requests = server.requests.size();
        Heard cached = new Heard();
        queue.download(app, url, cached);
        // Asserted without waiting: the permanent cache answers synchronously, fromCache true, and
        // the server count stays the same.
        assertEquals(Arrays.asList("success true edition"), cached.events);
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void serverErrorIsTriedThreeTimesThenReported() throws Exception {
        server.status = 500;
        Heard heard = new Heard();
        queue.download(app, server.url("/broken"), heard);
        waitUntilHeard(heard);
        assertEquals(Arrays.asList("failure SERVER_ERROR"), heard.events);
        // One 500 answer is heard as a single SERVER_ERROR, but only after exactly three requests
        // reached the server.
        assertEquals(3, server.requests.size());
    }

    @Test
    public void offlineReportsNoConnectionThenTheStalePermanentEntry() throws Exception {
        String url = server.url("/offline");
        Cache.Entry stale = new Cache.Entry();
        stale.data = "old".getBytes();
        queue.fileWasGood(url, stale);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so connectivity can be restored for the second download.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Heard heard = new Heard();
        queue.download(app, url, heard);
        // With no network, the listener hears NO_CONNECTION first and then the stale "old" entry,
        // synchronously and with no request sent.
        assertEquals(Arrays.asList("failure NO_CONNECTION", "success true old"), heard.events);
        assertTrue(server.requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        Heard later = new Heard();
        queue.download(app, url, later);
        waitUntilHeard(later);
        // After connectivity returns, the new download reaches only later; the first listener
        // still has its two events.
        assertEquals(2, heard.events.size());
    }

    @Test
    public void cancelledDownloadIsNotHeard() throws Exception {
        Heard cancelled = new Heard();
        queue.download(app, server.url("/cancelled"), cancelled);
        queue.cancelDownload(server.url("/cancelled"), cancelled);
        Heard other = new Heard();
        queue.download(app, server.url("/other"), other);
        waitUntilHeard(other);
        // The sleep, then idling the main looper, flush any late delivery for the cancelled URL
        // before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.events.isEmpty());
    }

    @Test
    public void downloadRecordsAreReplacedByIdAndDeleted() {
        DownloadDbHelper db = new DownloadDbHelper(app);
        db.savedDownloadEntry(1, "http://a.example/1", "one.pdf", 0);
        db.savedDownloadEntry(2, "http://a.example/2", "two.pdf", 0);
        // Saving id 1 again must replace its row, not add a second one.
        db.savedDownloadEntry(1, "http://a.example/1b", "one-b.pdf", 1);
        db.deleteDownloadEntry(2);

        SQLiteDatabase read = db.getReadableDatabase();
        Cursor rows = read.query("entry", new String[] {"_id", "uri", "fileName", "status"}, null, null, null, null, "_id");
        assertTrue(rows.moveToFirst());
        assertEquals(1, rows.getCount());
        // Only row 1 is left, holding the later values; status reads back as the string "1".
        assertEquals(Arrays.asList("1", "http://a.example/1b", "one-b.pdf", "1"),
                Arrays.asList(rows.getString(0), rows.getString(1), rows.getString(2), rows.getString(3)));
        rows.close();
        db.close();
    }
}
