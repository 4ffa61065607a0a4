/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the map's data loading
 * settings (WSIMap.getDataManager()). It holds the fast-connection flag the app sets and gives it
 * back; the stand-in loads no data. */
package com.wsi.mapsdk.map;

public class WSIMapDataManager {
    private boolean fastConnection;

    public boolean isFastConnection() {
        return fastConnection;
    }

    public void setFastConnection(boolean fastConnection) {
        this.fastConnection = fastConnection;
    }
}
