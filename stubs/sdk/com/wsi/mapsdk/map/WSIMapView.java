/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the map view, a plain
 * FrameLayout that draws nothing special. It holds a WSIMap (getWSIMap()), the smart radar layers and
 * settings the app adds, and its listeners.
 * - Ready: onCreate(Bundle) makes the map ready on the main thread (a posted task): isReady() turns
 *   true and the OnWSIMapViewReadyCallback, set before or after, gets onMapReady. onDestroy() makes it
 *   not ready and drops pending work.
 * - Authorisation: isAuthorized() is the SDK's licence check of the key given to setApiKey. The
 *   stand-in has no licence service and cannot tell a licensed key from a made-up one, so it grants
 *   nothing: isAuthorized() is always false, whatever key it was given, and setApiKey and
 *   initBeforeCreate only accept the call. The app's code behind `WSIMapView.isAuthorized()` (the
 *   map set-up after onMapReady, the radar centring, the layer activation in LayerHeaderView)
 *   therefore does not run with the stand-in.
 * - Smart radar: addSmartRadarLayer adds a raster layer (the given name, the id as its identifier) to
 *   the map and makes the SmartRadarManager on first use; until then getSmartRadarManager() is null
 *   and hasSmartRadar() false. No sweep arm is drawn.
 * - Callouts: the stand-in draws no features, so the WSIMapViewDelegate is held but never called. */
package com.wsi.mapsdk.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.wsi.mapsdk.radar.SmartRadarManager;
import com.wsi.mapsdk.radar.SweepArmSpeed;

public class WSIMapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WSIMap wsiMap = new WSIMap(this);
    private final WSIMapViewController wsiMapViewController = new WSIMapViewController();
    private final int[] calloutDialogMargins = new int[4];

    private SmartRadarManager smartRadarManager;
    private WSIMapViewDelegate delegate;
    private OnWSIMapViewReadyCallback onMapReadyCallback;
    private boolean ready;

    public WSIMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setApiKey(Context context, String apiKey) {
    }

    public static void initBeforeCreate(Context context) {
    }

    public static boolean isAuthorized() {
        return false;
    }

    public WSIMap getWSIMap() {
        return wsiMap;
    }

    public boolean isReady() {
        return ready;
    }

    public SmartRadarManager getSmartRadarManager() {
        return smartRadarManager;
    }

    public boolean hasSmartRadar() {
        return smartRadarManager != null;
    }

    public void addSmartRadarLayer(String id, String name, SweepArmSpeed sweepArmSpeed, float opacity, int sweepArmColor) {
        wsiMap.addRasterLayer(new WSIMapRasterLayer(name, id));
        if (smartRadarManager == null) {
            smartRadarManager = new SmartRadarManager();
        }
    }

    public WSIMapViewController getWsiMapViewController() {
        return wsiMapViewController;
    }

    public void setCalloutDialogMargins(int left, int top, int right, int bottom) {
        calloutDialogMargins[0] = left;
        calloutDialogMargins[1] = top;
        calloutDialogMargins[2] = right;
        calloutDialogMargins[3] = bottom;
    }

    public void setDelegate(WSIMapViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOnMapReadyCallback(OnWSIMapViewReadyCallback callback) {
        this.onMapReadyCallback = callback;
        if (ready) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyMapReady();
                }
            });
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                notifyMapReady();
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStop() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        ready = false;
        wsiMap.destroy();
    }

    public void onLowMemory() {
    }

    private void notifyMapReady() {
        if (ready && onMapReadyCallback != null) {
            onMapReadyCallback.onMapReady(this);
        }
    }
}
