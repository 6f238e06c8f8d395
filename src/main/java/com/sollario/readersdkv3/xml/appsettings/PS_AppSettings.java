/*
 * Holds the publication settings read from the app settings XML, in order.
 */
package com.sollario.readersdkv3.xml.appsettings;

import java.util.ArrayList;

public class PS_AppSettings {
    public ArrayList<PS_PublicationSettings> publications = new ArrayList<PS_PublicationSettings>();
}
