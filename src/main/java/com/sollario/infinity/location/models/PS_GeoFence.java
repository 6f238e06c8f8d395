/*
 * Holds a location id and a title as plain public fields.
 */
package com.sollario.infinity.location.models;

public class PS_GeoFence {
    public String locationID;
    public String title;
}
