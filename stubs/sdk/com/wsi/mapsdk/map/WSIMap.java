/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the map of a WSIMapView
 * (WSIMapView.getWSIMap()). It draws nothing. It holds what the app sets and gives it back: the
 * camera, the map type (null until set), the raster layers (the smart radar layers the app adds), the
 * active raster layer and its transparency, the data and time display modes (STATIC and PAST at
 * first), the markers, and the listeners.
 * - The camera starts at latitude 0, longitude 0, zoom 0. moveCamera sets it at once; animateCamera
 *   sets it after the given duration on the main thread and then calls the callback's onFinish; a
 *   camera change made before then cancels it (onCancel). Each camera change calls the camera move
 *   listener and posts a Pangea CameraChangedEvent on the map's EventBus.
 * - Changing the active raster layer (to a non-null one) or a display mode calls the matching
 *   WSIMapDelegate method at once.
 * - The stand-in has no tile data: there are no frames (getFrameCount() is 0), and choosing a frame
 *   or a time does nothing. It has no overlay catalogue: getAllGeoOverlays() is empty. */
package com.wsi.mapsdk.map;

import android.os.Handler;
import android.os.Looper;

import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.map.camera.CameraPosition;
import com.weather.pangea.map.camera.CancelableCallback;
import com.wsi.mapsdk.markers.WSIMarkerView;
import com.wsi.mapsdk.markers.WSIMarkerViewOptions;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WSIMap {
    private final WSIMapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventBus eventBus = new EventBus();
    private final WSIMapDataManager dataManager = new WSIMapDataManager();
    private final List<WSIMapRasterLayer> rasterLayers = new ArrayList<>();
    private final List<WSIMapGeoOverlay> geoOverlays = new ArrayList<>();
    private final List<WSIMarkerView> markers = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;
    private WSIMapType mapType;
    private WSIMapRasterLayer activeRasterLayer;
    private WSIMapRasterLayerDataDisplayMode dataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    private WSIMapRasterLayerTimeDisplayMode timeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    private WSIMapDelegate delegate;
    private OnWSIMapCameraMoveListener cameraMoveListener;

    WSIMap(WSIMapView mapView) {
        this.mapView = mapView;
    }

    public void animateCamera(final CameraPosition position, int durationMs, final CancelableCallback callback) {
        cancelAnimation();
        pendingCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                pendingAnimation = null;
                pendingCallback = null;
                setCamera(position);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        handler.postDelayed(pendingAnimation, Math.max(0, durationMs));
    }

    public void moveCamera(CameraPosition position) {
        cancelAnimation();
        setCamera(position);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public WSIMapProjection getProjection() {
        return new WSIMapProjection(cameraPosition, mapView.getWidth(), mapView.getHeight());
    }

    public List<WSIMapRasterLayer> getAvailableRasterLayers() {
        return Collections.unmodifiableList(rasterLayers);
    }

    public WSIMapRasterLayer getActiveRasterLayer() {
        return activeRasterLayer;
    }

    public void setActiveRasterLayer(WSIMapRasterLayer rasterLayer, WSIMapView mapView) {
        if (rasterLayer == activeRasterLayer) {
            return;
        }
        activeRasterLayer = rasterLayer;
        if (rasterLayer != null && delegate != null) {
            delegate.onActiveRasterLayerChanged(rasterLayer);
        }
    }

    public int getActiveRasterLayerTransparency(WSIMapRasterLayer rasterLayer) {
        return rasterLayer == null ? 0 : rasterLayer.transparency;
    }

    public void setActiveRasterLayerTransparency(WSIMapRasterLayer rasterLayer, int transparency) {
        if (rasterLayer != null) {
            rasterLayer.transparency = transparency;
        }
    }

    public WSIMapRasterLayerDataDisplayMode getActiveRasterLayerDataDisplayMode() {
        return dataDisplayMode;
    }

    public void setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode mode) {
        if (mode == dataDisplayMode) {
            return;
        }
        dataDisplayMode = mode;
        if (mode != null && delegate != null) {
            delegate.onActiveRasterLayerDataDisplayModeChanged(mode);
        }
    }

    public WSIMapRasterLayerTimeDisplayMode getActiveRasterLayerTimeDisplayMode() {
        return timeDisplayMode;
    }

    public void setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) {
        if (mode == timeDisplayMode) {
            return;
        }
        timeDisplayMode = mode;
        if (mode != null && delegate != null) {
            delegate.onActiveRasterLayerTimeDisplayModeChanged(mode);
        }
    }

    public int getFrameCount() {
        return 0;
    }

    public void setActiveRasterLayerTilesFrame(int frame) {
    }

    public void setActiveRasterLayerTilesTime(long timeMilli, WSIMapSelectMode selectMode) {
    }

    public WSIMapDataManager getDataManager() {
        return dataManager;
    }

    public List<WSIMapGeoOverlay> getAllGeoOverlays() {
        return Collections.unmodifiableList(geoOverlays);
    }

    public WSIMapType getMapType() {
        return mapType;
    }

    public void setMapType(WSIMapType mapType) {
        this.mapType = mapType;
    }

    public void setOnCameraMoveListener(OnWSIMapCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setDelegate(WSIMapDelegate delegate) {
        this.delegate = delegate;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public WSIMarkerView addMarker(WSIMarkerViewOptions options) {
        WSIMarkerView marker = new WSIMarkerView(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(WSIMarkerView marker) {
        markers.remove(marker);
    }

    void addRasterLayer(WSIMapRasterLayer rasterLayer) {
        rasterLayers.add(rasterLayer);
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        pendingAnimation = null;
        pendingCallback = null;
    }

    private void cancelAnimation() {
        if (pendingAnimation == null) {
            return;
        }
        handler.removeCallbacks(pendingAnimation);
        CancelableCallback callback = pendingCallback;
        pendingAnimation = null;
        pendingCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void setCamera(CameraPosition position) {
        cameraPosition = position;
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        eventBus.post(new CameraChangedEvent());
    }
}
