/*
 * One edition: its guid, and whether it is a supplement.
 */
package com.sollario.readersdkv3.xml.editions;

public class PS_Edition {
    public String editionguid;
    public boolean isSupplement;
}
