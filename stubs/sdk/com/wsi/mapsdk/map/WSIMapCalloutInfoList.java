/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the map features under a
 * tap, given to WSIMapViewDelegate.onOpenGeoCalloutView. The stand-in draws no features, so it holds
 * nothing. */
package com.wsi.mapsdk.map;

public class WSIMapCalloutInfoList {
}
