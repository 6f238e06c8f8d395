/*
 * Defines AtexObject, a plain holder for a single target string.
 */
package com.sollario.readersdkv3.xml.atex;

public class PS_AtexHandler {

    public static class AtexObject {
        public String target;
    }
}
