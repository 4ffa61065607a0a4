/* Stand-in for the Weather Company "Pangea" map SDK (ships with the WSI map SDK; not served by any
 * registry): told when a camera animation of the WSI map ends or is cut short by another camera
 * change. */
package com.weather.pangea.map.camera;

public interface CancelableCallback {
    void onFinish();

    void onCancel();
}
