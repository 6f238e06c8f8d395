/*
 * Caches the result in mAppSettings, so the XML resource is read at most once per manager. Each
 * publication tag adds its guid, in document order.
 */
package com.sollario.readersdkv3.core;

import android.content.res.XmlResourceParser;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.xml.appsettings.PS_AppSettings;
import com.sollario.readersdkv3.xml.appsettings.PS_PublicationSettings;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads res/xml/ps_app_settings.xml, <appsettings><publication guid="..."/>...</appsettings>,
 * on the first call to getAppSettings.
 */
public class PS_AppSettingsManager {
    private final V3_Application mApplication;
    private PS_AppSettings mAppSettings;

    public PS_AppSettingsManager(V3_Application application) {
        mApplication = application;
    }

    public PS_AppSettings getAppSettings() {
        if (mAppSettings == null) {
            PS_AppSettings settings = new PS_AppSettings();
            XmlResourceParser parser = mApplication.getResources().getXml(R.xml.ps_app_settings);
            try {
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Any element named publication counts, at any depth; every other tag is
                    // skipped.
                    if (event == XmlPullParser.START_TAG && "publication".equals(parser.getName())) {
                        PS_PublicationSettings publication = new PS_PublicationSettings();
                        // A tag without guid still adds a publication, with a null GUID.
                        publication.GUID = parser.getAttributeValue(null, "guid");
                        settings.publications.add(publication);
                    }
                }
            }
            catch (Exception e) {
                // On a parse error the publications read so far are kept and cached, and the file
                // is not read again.
                e.printStackTrace();
            }
            finally {
                // XmlResourceParser is closed here to release the resource, on success and after
                // an error.
                parser.close();
            }
            mAppSettings = settings;
        }
        return mAppSettings;
    }
}
