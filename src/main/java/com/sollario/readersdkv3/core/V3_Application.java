/*
 * Holds app-wide reader state and hooks: on startup it reads resource flags, classifies the screen
 * size and manufacturer, and builds the download manager. The publications list and selected index
 * feed the edition lookups. The overridable hooks for links, access and tracking log, grant or do
 * nothing here. It also builds the server URLs and local paths for edition PDFs and a feedback
 * email body from device details.
 */
package com.sollario.readersdkv3.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.appsettings.PS_PublicationSettings;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class V3_Application extends Application {
    public static final String AMAZON = "amazon";
    public static final String GOOGLE = "google";
    public boolean isReaderRunning = false;

    public ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();
    public Boolean usesPayments = false;
    /**
     * -1 means none is chosen; getEditions and getEdition then fall back to the first publication.
     */
    public int selectedPublication = -1;
    public boolean isTab = false;
    public boolean isMidTab = false;
    public boolean isXLargeTab = false;
    public boolean isKindle = false;
    public String mOperatingSystem;
    public boolean detectSupplements;
    public boolean isDynamic;

    /**
     * Created lazily by getAppSettingsManager and null until its first call, so read it through
     * that method.
     */
    protected PS_AppSettingsManager appSettingsManager;
    /**
     * Set in onCreate, so getDownloadManager returns null before onCreate has run.
     */
    protected PS_DownloadManager downloadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        isDynamic = getResources().getBoolean(R.bool.v3_is_dynamic);
        detectSupplements = getResources().getBoolean(R.bool.v3_detect_supplements);
        // The screen and device flags are computed once here and nothing in this class recomputes
        // them.
        isTab = isTablet();
        isMidTab = isMidTablet();
        isXLargeTab = isXLargeTablet();
        isKindle = isKindle();
        mOperatingSystem = getResources().getString(R.string.ps_operating_system);
        // Built through the protected factory, so a subclass override of initializeDownloadManager
        // takes effect here.
        downloadManager = initializeDownloadManager();
    }

    protected PS_DownloadManager initializeDownloadManager() {
        return new PS_DownloadManager(this, new PS_NotificationHelper(this));
    }

    public PS_DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * True only for the LARGE size class; XLARGE screens give false here.
     */
    public boolean isMidTablet() {
        boolean largeTab = false;

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            largeTab = true;
        }

        return largeTab;
    }

    /**
     * Either LARGE or XLARGE counts, so this is true whenever isMidTablet or isXLargeTablet is.
     */
    public boolean isTablet() {
        boolean largeTab = false;

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            largeTab = true;
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            largeTab = true;
        }

        return largeTab;
    }

    public boolean isXLargeTablet() {
        boolean largeTab = false;

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            largeTab = true;
        }

        return largeTab;
    }

    public boolean isKindle() {
        // Locale.US keeps the lower-casing independent of the device locale, so the manufacturer
        // matches the lowercase constant in any original case.
        if (Build.MANUFACTURER.toLowerCase(Locale.US).contains(AMAZON)) {
            return true;
        }
        else {
            return false;
        }
    }

    public void doAtexAction(Context context, PS_AtexHandler.AtexObject atex) {
        Log.i("Atex", atex.target);
    }

    public void atexObjectServed(Context context, PS_AtexHandler.AtexObject atex) {
        Log.i("Atex Object served", atex.target);
    }

    public void doLinkAction(Context context, String uLink, PS_Edition edition, int pageNum) {
        Log.i("Joss", uLink);
    }

    /**
     * The passed context is unused; NEW_TASK is required because the activity is started from the
     * application context.
     */
    public void openReaderLink(Context context, String uLink) {
        Log.i("Joss", uLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public PS_AppSettingsManager getAppSettingsManager() {
        if (appSettingsManager == null) {
            appSettingsManager = new PS_AppSettingsManager(this);
        }
        return appSettingsManager;
    }

    /**
     * Returns the selected publication's editions, or the first publication's when none is
     * selected; null when the list is null or empty.
     */
    public ArrayList<PS_Edition> getEditions() {
        if (publications != null && publications.size() > 0) {
            if (selectedPublication > -1) {
                return publications.get(selectedPublication).editions;
            }
            else {
                return publications.get(0).editions;
            }
        }

        return null;
    }

    /**
     * Linear search through the same list getEditions picks; null when there is no publication or
     * no match, and a null guid never matches because equals is called on the edition's guid.
     */
    public PS_Edition getEdition(String guid) {
        if (publications != null && publications.size() > 0) {

            ArrayList<PS_Edition> array;

            if (selectedPublication > -1) {
                array = publications.get(selectedPublication).editions;
            }
            else {
                array = publications.get(0).editions;
            }

            for (PS_Edition edition : array) {
                if (edition.editionguid.equals(guid)) {
                    return edition;
                }
            }
        }

        return null;
    }

    /**
     * Uses the first edition of the first publication regardless of selectedPublication; an empty
     * editions list there makes get(0) throw.
     */
    public  PS_Edition getLatestEdition() {
        if (publications.size() > 0 ) {
            return publications.get(0).editions.get(0);
        }

        return null;
    }

    /**
     * Fetches the edition list for the first configured publication; execute runs the request
     * asynchronously, so publications changes only when finished runs, and failure or cancellation
     * leave it untouched.
     */
    public void redownloadEditions() {
        final PS_PublicationSettings pub = getAppSettingsManager().getAppSettings().publications.get(0);

        PS_HttpRetrieverV2 downloader = new PS_HttpRetrieverV2(this, "http://mobile.reader-host.example/list_editions_android.aspx?includepubname=true&publicationguid=" + pub.GUID, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
            @Override
            public void finished(String response) {
                PS_XmlParser parser = new PS_XmlParser();
                PS_Publication newPub = parser.parsePublicationListResponse(response, pub.GUID, detectSupplements);
                // Clearing first leaves exactly one publication, the parsed one.
                publications.clear();
                publications.add(newPub);
            }

            @Override
            public void failed(DownloaderException e) {
            }

            @Override
            public void cancelled() {
            }
        });

        downloader.execute();
    }

    /**
     * Builds HTML with br breaks and converts it through Html.fromHtml, turning them into
     * newlines; if the version lookup fails, the partial text is dropped and an empty string is
     * returned.
     */
    public String getFeedbackEmailBody() {
        String body = "";

        try {
            String html = "Android App_ID: " + getPackageName() + "<br/>";
            html += "UDID: " + getDeviceID() + "<br/>";
            html += "Device Model: " + Build.MODEL + "<br/>";
            html += "OS Version: " + Build.VERSION.RELEASE + "<br/>";
            html += "App Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "<br/>";
            html += "Framework Version: " + getString(R.string.v3_framework_version) + "<br/>";

            body = Html.fromHtml(html).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return body;
    }

    protected String getDeviceID() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null identifier into the text null, so
        // hashCode below never receives null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The high half is the androidId hash; the low half holds the tmDevice hash in its top 32
        // bits and the tmSerial hash in its bottom 32.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }

    /**
     * For guid abc this gives EDITION_URL followed by abc/edition.pdf.
     */
    public String getFullPDFLocation(String guid) {
        return PS_URLs.EDITION_URL + guid + "/edition.pdf";
    }

    /**
     * For guid abc and page 3 the query ends in eid=abc&pnum=3.
     */
    public String getPDFUrl(String guid, int pNum) {
        return "http://psp3.reader-host.example/get_pdf_page.aspx?eid=" + guid + "&pnum=" + pNum;
    }

    /**
     * Only builds the string and creates no directory; for guid abc and page 3 it ends in
     * /pdf//abc//3.pdf.
     */
    public String getFilePath(String guid, int pNum) {
        return getFilesDir() + "/pdf//" + guid + "//" + pNum + ".pdf";
    }

    public String getFullEditionPath(String guid) {
        return getFilesDir() + "/pdf//" + guid + "//full.pdf";
    }

    /**
     * Creates the edition directory under the given context's files dir before appending the page
     * name, so the caller can write the file directly; the mkdirs result is ignored.
     */
    public String getPagePath(Context context, String guid, int pageNo) {
        String path = context.getFilesDir() + "/pdf/" + guid + "/";
        File tempFile = new File(path);
        tempFile.mkdirs();
        path += pageNo + ".pdf";
        return path;
    }

    public boolean isNetworkAvailable() {
        return PS_HttpUtils.isNetworkAvailable(this);
    }

    /**
     * Grants access at once, synchronously, on every call; the context, ids and withUi flag are
     * unused.
     */
    public void requestDownloadPermission(Context context, String publicationId, String editionId, boolean withUi, V3_Listeners.GetAccessListener listener) {
        listener.onAccessGranted();
    }

    public void accessDenied(Context context, String publicationId, String editionId, String date) {
        Log.d("Joss", "DENIED");
    }

    /**
     * The tracking hooks are empty, so these calls have no effect unless a subclass overrides
     * them.
     */
    public void trackDownload(String pGUID, String eGUID) {
    }

    public void trackEdition(String editionName, String editionDate) {
    }

    public void trackPage(String editionName, String pageNum, Boolean isEdition, String editionDate) {
    }

    public void trackFacebookShare(String editionName, String pageNum, int currentPageNumber) {
    }

    public void trackTwitterShare(String editionName, String pageNum, int currentPageNumber) {
    }

    public void trackEmailShare(String editionName, String pageNum, int currentPageNumber) {
    }

    public void trackSearch(String term) {
    }
}
