/*
 * Immutable value holding the latitude, longitude and accuracy given to the constructor, with no
 * range checks, plus a toString that prints all three.
 */
package com.tapsdk.tapad;

public class TapAdLocation {

    public final double latitude;
    public final double longitude;
    public final double accuracy;

    public TapAdLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    @Override
    public String toString() {
        return "TapAdLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                '}';
    }
}
