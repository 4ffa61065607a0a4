/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): a raster (image) layer
 * of the map, with its display name and identifier. The stand-in's layers are the smart radar layers
 * the app adds (WSIMapView.addSmartRadarLayer); it has no forecast data, so a layer supports the PAST
 * time display mode only, and no legend, so getLegendName gives null. The map keeps each layer's
 * transparency here (0 until the app sets it). */
package com.wsi.mapsdk.map;

public class WSIMapRasterLayer {
    private final String name;
    private final String layerIdentifier;
    int transparency;

    WSIMapRasterLayer(String name, String layerIdentifier) {
        this.name = name;
        this.layerIdentifier = layerIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getLayerIdentifier() {
        return layerIdentifier;
    }

    public boolean supportsTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) {
        return mode == WSIMapRasterLayerTimeDisplayMode.PAST;
    }

    public String getLegendName(WSIMapRasterLayerTimeDisplayMode mode, boolean forPhone) {
        return null;
    }
}
