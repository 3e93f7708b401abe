/*
 * Holds one mutable static volume value shared process-wide, starting at zero.
 */
package com.jalrator.voice;

public class GlobeValues {
    public static int currentVolume = 0;
}
