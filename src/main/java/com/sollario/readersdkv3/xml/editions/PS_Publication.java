/*
 * A publication's guid and its editions, an empty list to start.
 */
package com.sollario.readersdkv3.xml.editions;

import java.util.ArrayList;

public class PS_Publication {
    public String guid;
    public ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
}
