/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the smart radar
 * settings of a map view (WSIMapView.getSmartRadarManager(), made when the app adds its first smart
 * radar layer). It holds the default raster and the enabled flag the app sets and gives them back; a
 * layer is the default raster layer when its identifier equals the default raster. It starts
 * disabled with the default raster DEFAULT_RASTER_NAME ("none", the value the app itself sets to mean
 * no default raster). The stand-in has no radar status service and draws nothing, so the listener is
 * held but never called. */
package com.wsi.mapsdk.radar;

import com.wsi.mapsdk.map.WSIMap;
import com.wsi.mapsdk.map.WSIMapRasterLayer;
import com.wsi.mapsdk.map.WSIMapView;
import com.wsi.mapsdk.markers.WSIMarkerView;

import java.util.Collection;

public class SmartRadarManager {
    public static final String DEFAULT_RASTER_NAME = "none";

    private String defaultRaster = DEFAULT_RASTER_NAME;
    private boolean enabled;
    private OnSmartRadarListener listener;

    public String getDefaultRaster() {
        return defaultRaster;
    }

    public void setDefaultRaster(String defaultRaster) {
        this.defaultRaster = defaultRaster;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefaultRasterLayer(WSIMapRasterLayer layer) {
        return layer != null && defaultRaster != null && defaultRaster.equals(layer.getLayerIdentifier());
    }

    public void setOnSmartRadarListener(OnSmartRadarListener listener) {
        this.listener = listener;
    }

    public interface OnSmartRadarListener {
        void onShowMarkerInfo(WSIMapView mapView, WSIMarkerView radarMarker, int event);

        void onStatusChanged(Collection<RadarStatus> radarStatuses);

        boolean onSetMarker(WSIMarkerView marker, RadarStatus radarStatus, boolean showMarkers, boolean isActive);

        boolean onShowMarkers(SmartRadarManager smartRadarManager, WSIMap wsiMap);

        void onStatusLoaded(Collection<RadarStatus> radarStatuses);

        void onStatusError(StatusMsg message);
    }
}
