/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the times of the active
 * raster layer's frame loop, as given to WSIMapDelegate. getPastFutureMode() is the toString() of a
 * WSIMapRasterLayerTimeDisplayMode. The stand-in map has no tile data and so no frames, so it never
 * makes one itself; the constructor is for whoever delivers loop times. */
package com.wsi.mapsdk.map;

public class WSIRasterLayerLoopTimes {
    private final String pastFutureMode;
    private final int numPastFrames;
    private final int numFutureFrames;
    private final long startMilli;
    private final long endMilli;
    private final long stepMilli;
    private final long nowStartMilli;

    public WSIRasterLayerLoopTimes(String pastFutureMode, int numPastFrames, int numFutureFrames,
                                   long startMilli, long endMilli, long stepMilli, long nowStartMilli) {
        this.pastFutureMode = pastFutureMode;
        this.numPastFrames = numPastFrames;
        this.numFutureFrames = numFutureFrames;
        this.startMilli = startMilli;
        this.endMilli = endMilli;
        this.stepMilli = stepMilli;
        this.nowStartMilli = nowStartMilli;
    }

    public String getPastFutureMode() {
        return pastFutureMode;
    }

    public int getNumPastFrames() {
        return numPastFrames;
    }

    public int getNumFutureFrames() {
        return numFutureFrames;
    }

    public long getStartMilli() {
        return startMilli;
    }

    public long getEndMilli() {
        return endMilli;
    }

    public long getStepMilli() {
        return stepMilli;
    }

    public long getNowStartMilli() {
        return nowStartMilli;
    }
}
