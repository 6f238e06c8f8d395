/*
 * Stateless editions-list parser that creates a new pull parser per call, so one instance can
 * serve any number of calls.
 */
package com.sollario.readersdkv3.xml;

import android.util.Xml;

import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class PS_XmlParser {

    /**
     * Reads list_editions_android.aspx's answer,
     * <publication name="..."><edition guid="..." supplement="true"/>...</publication>, into the
     * publication with the given guid, editions in document order. An edition is a supplement only
     * when detectSupplements is on. Never throws: an answer that does not parse gives the editions
     * read before the fault.
     */
    public PS_Publication parsePublicationListResponse(String xml, String publicationGuid, boolean detectSupplements) {
        PS_Publication publication = new PS_Publication();
        // The guid is the one passed in; the answer's name attribute is never read.
        publication.guid = publicationGuid;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only edition tags are read, at any depth; publication and other tags are passed
                // over.
                if (event == XmlPullParser.START_TAG && "edition".equals(parser.getName())) {
                    PS_Edition edition = new PS_Edition();
                    edition.editionguid = parser.getAttributeValue(null, "guid");
                    // Only the exact string "true" counts, so "True" or "1" leaves isSupplement
                    // false.
                    edition.isSupplement = detectSupplements && "true".equals(parser.getAttributeValue(null, "supplement"));
                    publication.editions.add(edition);
                }
            }
        }
        catch (Exception e) {
            // A null xml also ends here, giving the publication with no editions.
            e.printStackTrace();
        }
        return publication;
    }
}
