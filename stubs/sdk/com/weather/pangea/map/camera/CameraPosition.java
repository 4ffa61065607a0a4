/* Stand-in for the Weather Company "Pangea" map SDK (ships with the WSI map SDK; not served by any
 * registry): the camera of the WSI map, a target point and a zoom level. */
package com.weather.pangea.map.camera;

import com.weather.pangea.geom.LatLng;

public class CameraPosition {
    private final LatLng target;
    private final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    public double getZoom() {
        return zoom;
    }
}
