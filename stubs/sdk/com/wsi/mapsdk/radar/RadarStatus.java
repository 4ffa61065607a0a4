/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the status of one smart
 * radar site (its id and whether it is on line), as given to SmartRadarManager.OnSmartRadarListener.
 * The stand-in has no radar status service, so it never makes one itself; the constructor is for
 * whoever delivers a status. */
package com.wsi.mapsdk.radar;

public class RadarStatus {
    private final String site;
    private final boolean online;

    public RadarStatus(String site, boolean online) {
        this.site = site;
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public String getSite() {
        return site;
    }
}
