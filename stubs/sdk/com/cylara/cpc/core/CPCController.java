/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): CPCController, the
   live-TV playback and TV-provider sign-in controller. No CPC service is behind it: the configuration
   (loaded for any app key) holds one live channel and a fixed list of TV providers; no entitlement is
   looked up, and sign-in is never granted here. Authentication status is "not authenticated" unless a
   test sets a provider with setAuthenticatedMvpdForTesting; logout clears it. Playing a channel while
   not signed in asks for authentication with the provider list; signed in, the player reports it is
   ready (callback and the CPContentLoadStatus local broadcast) without decoding any stream. Player
   settings are kept as given. Callbacks run on the main thread. */
package com.cylara.cpc.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylara.cpc.auth.CPAuthManager;
import com.cylara.cpc.auth.clientless.RegCodeObject;
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPContentLoadStatus;
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPContentSecurityLevel;
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPEventType;
import com.cylara.cpc.core.config.Environment;
import com.cylara.cpc.core.entitledmetadata.CloudPathProgramMetadata;
import com.cylara.cpc.core.entitledmetadata.CloudPathUserEntitlement;
import com.cylara.cpc.core.model.Channel;
import com.cylara.cpc.core.model.ClosedCaptionsFormat;
import com.cylara.cpc.core.model.MVPD;
import com.cylara.cpc.core.network.response.ConfigError;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CPCController {

    private static final String NOT_AUTHENTICATED = "Not authenticated";

    private static volatile MVPD authenticatedMvpd;

    private static final Channel[] CHANNELS = { new Channel("cylara-news-chicago") };

    private static final MVPD[] PROVIDERS = {
            new MVPD("lakeshore-cable", "Lakeshore Cable", "86400", "lakeshore-cable"),
            new MVPD("prairie-fiber", "Prairie Fiber TV", "86400", "prairie-fiber"),
            new MVPD("northwind-satellite", "Northwind Satellite", "86400", "northwind-satellite"),
            new MVPD("midway-broadband", "Midway Broadband", "86400", "midway-broadband"),
            new MVPD("riverline-tv", "Riverline TV", "86400", "riverline-tv"),
            new MVPD("union-station-tv", "Union Station TV", "86400", "union-station-tv"),
    };

    public interface PlayVideoCallback {
        void onPlayerInitializationSuccess();

        void onAuthenticationRequested(ArrayList<MVPD> providers);

        void onClientlessAuthenticationRequest(RegCodeObject regCodeObject);

        void onPlayerInitializationFailed(Exception exception);

        void onNotAuthenticated(String error);
    }

    public interface checkStation {
        void oncheckStationSuccess(CloudPathUserEntitlement userEntitlement, CloudPathProgramMetadata programMetadata);
    }

    public interface checkEntitledVODCallBack {
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean fullScreen;
    private boolean paused;
    private boolean muted;
    private int volume;
    private boolean autoPlay;
    private boolean muteOnStart;
    private boolean closedCaptionEnabled;
    private Object geoLocation;
    private ViewGroup playerView;
    private boolean configLoaded;
    private String serviceZip;

    /** For tests only: the TV provider the user counts as signed in with; null means not signed in. */
    public static void setAuthenticatedMvpdForTesting(MVPD mvpd) {
        authenticatedMvpd = mvpd;
    }

    public CPCController(String appKey, String secretKey, Environment environment) {
    }

    public void loadConfiguration(Application application, final ConfigLoaderListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                configLoaded = true;
                listener.onSuccess();
            }
        });
    }

    /** The configuration's one live channel; empty before the configuration has loaded. */
    public Channel[] getChannel() {
        return configLoaded ? CHANNELS : new Channel[0];
    }

    /** Null: no channel configuration is known. */
    public CPContentSecurityLevel contentSecurityLevelOfChannel(String channel) {
        return null;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void playerEnterFullScreen(boolean forceLandscape) {
        fullScreen = true;
    }

    public void playerExitFullScreen() {
        fullScreen = false;
    }

    public Object getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(Object geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getServiceZip() {
        return serviceZip;
    }

    public void setServiceZip(String serviceZip) {
        this.serviceZip = serviceZip;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isMuted() {
        return muted;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** Nothing is loaded, so the duration and the position are 0. */
    public double getVodDuration() {
        return 0;
    }

    public double getCurrentTime() {
        return 0;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isMuteOnStart() {
        return muteOnStart;
    }

    public void setMuteOnStart(boolean muteOnStart) {
        this.muteOnStart = muteOnStart;
    }

    /** Empty: no station entitlement is ever looked up. */
    public String getEntitledStationId() {
        return "";
    }

    public boolean isClosedCaptioningEnabled() {
        return closedCaptionEnabled;
    }

    public void setClosedCaptionEnabled(boolean enabled) {
        closedCaptionEnabled = enabled;
    }

    /** Null: there is no audience-measurement SDK to give an opt-out page. */
    public String getNielsenOptOutUrl() {
        return null;
    }

    /** There is no audience-measurement SDK to hand the user's opt-out choice to. */
    public void setNielsenUrl(String url) {
    }

    public void playVideo(String channelId, String eventId, HashMap<?, ?> videoOption) {
    }

    /**
     * Not signed in: asks for authentication with the provider list. Signed in (a test's provider):
     * reports the player initialised and, by local broadcast, ready.
     */
    public void playVideo(String channelId, String eventId, HashMap<?, ?> videoOption,
            final PlayVideoCallback callback) {
        final MVPD mvpd = authenticatedMvpd;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mvpd == null) {
                    callback.onAuthenticationRequested(new ArrayList<>(Arrays.asList(PROVIDERS)));
                } else {
                    callback.onPlayerInitializationSuccess();
                    if (playerView != null) {
                        String event = CPEventType.CPContentLoadStatus.toString();
                        LocalBroadcastManager.getInstance(playerView.getContext()).sendBroadcast(
                                new Intent(event).putExtra(event, CPContentLoadStatus.CPContentLoadStatusPlayerReady));
                    }
                }
            }
        });
    }

    public void playVideo(String channelId, String eventId) {
    }

    public void createVideoPlayer(Context context, ViewGroup container) {
    }

    public void setPlayerView(ViewGroup playerView) {
        this.playerView = playerView;
    }

    public void play() {
    }

    public void playerPause() {
        paused = true;
    }

    public void playerResume() {
        paused = false;
    }

    public void playerStop() {
        paused = false;
    }

    public void releaseCPC() {
    }

    public void seekToLive() {
    }

    public void seekToTime(float time) {
    }

    public void mute() {
        muted = true;
    }

    public void unMute() {
        muted = false;
    }

    public void setClosedCaptionFormat(ClosedCaptionsFormat format) {
    }

    public void setResourceID(String resourceId) {
    }

    public String cpcVersion() {
        return "stand-in";
    }

    public String anvatoVerison() {
        return "stand-in";
    }

    public void setMVPD(String mvpdId) {
    }

    public void checkAuthenticationStatus(CPAuthManager.CheckAuthenticationStatusCallback callback) {
        reportAuthenticationStatus(callback);
    }

    public void getAuthentication(CPAuthManager.GetAuthenticationCallback callback) {
    }

    /** Choosing a provider does not sign in; the status callback, if any, gets the current status. */
    public void setSelectedAuthenticationProvider(String id,
            CPAuthManager.CheckAuthenticationStatusCallback identityCallback,
            CPAuthManager.SetSelectedProviderCallback callback) {
        if (identityCallback != null) {
            reportAuthenticationStatus(identityCallback);
        }
    }

    public void completeAuthentication(CPAuthManager.CheckAuthenticationStatusCallback callback) {
        reportAuthenticationStatus(callback);
    }

    public void logout(final CPAuthManager.LogoutCallback callback) {
        authenticatedMvpd = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLogout();
            }
        });
    }

    public void cancelLogin(CPAuthManager.CancelLogin callback) {
    }

    /** Empty: no error mapping comes from a service. */
    public HashMap<?, ?> adobeErrorMapping() {
        return new HashMap<>();
    }

    /** The station checks need the entitlement service; the stand-in has none, so callbacks are never called. */
    public void checkEntitledStation(String stationCallSign, checkStation callback) {
    }

    public void checkHomeStation(String stationCallSign, checkStation callback) {
    }

    public void checkEstimatedStation(String stationCallSign, checkStation callback) {
    }

    public void checkEntitledVOD(String channelId, String assetId, checkEntitledVODCallBack callback) {
    }

    /** No cast button is wired: casting needs the CPC configuration. */
    public void setupChromecastButton(Context context, ViewGroup container) {
    }

    public MenuItem setUpChromecastMenuButton(Menu menu, int menuId) {
        return menu.findItem(menuId);
    }

    private void reportAuthenticationStatus(final CPAuthManager.CheckAuthenticationStatusCallback callback) {
        final MVPD mvpd = authenticatedMvpd;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mvpd == null) {
                    callback.onNotAuthenticated(NOT_AUTHENTICATED);
                } else {
                    callback.onAuthenticated(mvpd);
                }
            }
        });
    }
}
