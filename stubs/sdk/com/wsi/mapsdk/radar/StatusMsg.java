/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the error given to
 * SmartRadarManager.OnSmartRadarListener.onStatusError. The stand-in has no radar status service, so
 * it never makes one. */
package com.wsi.mapsdk.radar;

public class StatusMsg {
}
