/*
 * Holds one publication's GUID from the app settings XML, possibly null.
 */
package com.sollario.readersdkv3.xml.appsettings;

public class PS_PublicationSettings {
    public String GUID;
}
