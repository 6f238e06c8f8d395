/*
 * Holds the base address for edition requests, ending in a slash so paths can be appended.
 */
package com.sollario.readersdkv3.core;

public class PS_URLs {
    public static final String EDITION_URL = "http://psp3.reader-host.example/editions/";
}
