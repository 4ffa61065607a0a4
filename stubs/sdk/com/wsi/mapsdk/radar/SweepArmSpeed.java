/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): how long one turn of a
 * smart radar's sweep arm takes, in milliseconds. The stand-in draws no sweep arm. */
package com.wsi.mapsdk.radar;

public class SweepArmSpeed {
    private final long periodMillis;

    public SweepArmSpeed(long periodMillis) {
        this.periodMillis = periodMillis;
    }
}
