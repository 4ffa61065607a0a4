/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the SDK's debug-logging
 * switch, set from the app's ApplicationInfo. The stand-in logs nothing, so this does nothing. */
package com.wsi.mapsdk.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class MapConfigInfo {

    public static void updateDebugState(Context context, ApplicationInfo applicationInfo) {
    }
}
