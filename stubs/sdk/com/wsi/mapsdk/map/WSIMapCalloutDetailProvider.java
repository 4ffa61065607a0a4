/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): fetches further details
 * for the features of a callout. The stand-in has no details service (no network), so a fetch finds
 * nothing new and the listener is never called; cancel() has nothing to stop. */
package com.wsi.mapsdk.map;

public class WSIMapCalloutDetailProvider {

    public void cancel() {
    }

    public void fetchDetailsFor(WSIMapCalloutInfoList calloutInfoList, ChangeListener listener) {
    }

    public interface ChangeListener {
        void detailsUpdated();
    }
}
