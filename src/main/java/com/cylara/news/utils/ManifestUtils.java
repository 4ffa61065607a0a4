package com.cylara.news.utils;

import android.location.Location;

import com.cylara.news.BuildConfig;
import com.cylara.news.model.manifest.Manifest;
import com.cylara.news.model.manifest.UpdateScreen;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Holds the server manifest: stored as JSON in the app preferences by storeManifest, and read back
 * (once per process) by getManifest, which returns null while none is stored. Written in Java so
 * that callers get the manifest as a platform type: they read it both with null checks (before a
 * manifest exists) and without (on screens reached only after the splash stored it).
 */
public final class ManifestUtils {

    /**
     * Preference key of the stored JSON. Renaming it orphans a manifest already stored, so
     * getManifest returns null until the next storeManifest.
     */
    private static final String PREF_MANIFEST = "manifest";

    /**
     * Seconds the breaking news bar stays up before it counts as elapsed. The manifest carries no
     * such time; this is the two minutes for which BreakingNewsRepository reuses a response.
     */
    private static final int BREAKING_NEWS_ELAPSED_TIME_SECONDS = 120;

    /**
     * The same object as getInstance(). Java callers can use either.
     */
    public static final ManifestUtils instance = new ManifestUtils();

    private final Gson gson = new Gson();
    /**
     * In-memory copy of the stored manifest. It stays null after a failed parse, so unreadable
     * JSON is parsed again on each call.
     */
    private Manifest manifest;

    private ManifestUtils() {
    }

    public static ManifestUtils getInstance() {
        return instance;
    }

    /**
     * Cache and preference change together under the lock, so a concurrent getManifest cannot
     * reload old JSON over the new cache.
     */
    public synchronized void storeManifest(Manifest manifest) {
        this.manifest = manifest;
        SharedPreferences.getInstance().put(PREF_MANIFEST, gson.toJson(manifest));
    }

    /**
     * The stored manifest, or null when none is stored or the stored JSON cannot be read.
     */
    public synchronized Manifest getManifest() {
        if (manifest == null) {
            String json = SharedPreferences.getInstance().getString(PREF_MANIFEST);
            if (json != null && !json.isEmpty()) {
                try {
                    manifest = gson.fromJson(json, Manifest.class);
                } catch (JsonParseException e) {
                    // Unreadable JSON reads as no manifest. The stored string is kept and retried
                    // on the next call.
                    manifest = null;
                }
            }
        }
        return manifest;
    }

    public synchronized void clearManifest() {
        // Both the cache and the preference must go. Otherwise the next getManifest would reload
        // the old JSON.
        manifest = null;
        SharedPreferences.getInstance().clear(PREF_MANIFEST);
    }

    public boolean isWatchLiveTvEnabled() {
        Manifest manifest = getManifest();
        // Only the manifest is null-checked here. Its tve section is read directly.
        return manifest != null && manifest.getTve().isTVLiveEnable();
    }

    /**
     * The market's default weather location; 0, 0 while no manifest is stored.
     */
    public Location getDefaultLocation() {
        Location location = new Location("");
        Manifest manifest = getManifest();
        if (manifest != null) {
            location.setLatitude(manifest.getWeather().getDefaultLatitude());
            location.setLongitude(manifest.getWeather().getDefaultLongitude());
        }
        return location;
    }

    /**
     * The market's default postal code, or the fallback when there is none.
     */
    public String getDefaultPostalCode(String fallback) {
        Manifest manifest = getManifest();
        // An empty postal code counts as none and gives the fallback.
        if (manifest != null && !manifest.getWeather().getMarketDefaultPostalCode().isEmpty()) {
            return manifest.getWeather().getMarketDefaultPostalCode();
        }
        return fallback;
    }

    /**
     * The feed's upgrade banner shows while the update screen is enabled and the manifest names a
     * newer version than the running one.
     */
    public boolean isUpgradeMessageEnabled() {
        Manifest manifest = getManifest();
        if (manifest == null) {
            return false;
        }
        UpdateScreen updateScreen = manifest.getUpdateScreen();
        // Compares against the running build's version name. See VersionUtils for how versions
        // compare.
        return updateScreen.getEnabled()
                && VersionUtils.isNewVersionAvailable(BuildConfig.VERSION_NAME, updateScreen.getAndroidLatestVersion());
    }

    /**
     * Fixed; it does not depend on whether a manifest is stored.
     */
    public int getBreakingNewsElapsedTime() {
        return BREAKING_NEWS_ELAPSED_TIME_SECONDS;
    }

    /**
     * The station's phone number for the contact screen, from the manifest's contact; null while
     * no manifest is stored.
     */
    public String getContactPhoneNumber() {
        Manifest manifest = getManifest();
        return manifest != null ? manifest.getContact().getPhoneNumber() : null;
    }

    /**
     * The upgrade banner's text on phones: the update screen's title.
     */
    public String getUpdateTextPhone() {
        Manifest manifest = getManifest();
        return manifest != null ? manifest.getUpdateScreen().getTitleText() : null;
    }

    /**
     * The upgrade banner's text on tablets: the update screen's title.
     */
    public String getUpdateTextTablet() {
        Manifest manifest = getManifest();
        // Same text as getUpdateTextPhone.
        return manifest != null ? manifest.getUpdateScreen().getTitleText() : null;
    }

    /**
     * The upgrade banner's second line on tablets: the update screen's description.
     */
    public String getUpdateSubTextTablet() {
        Manifest manifest = getManifest();
        return manifest != null ? manifest.getUpdateScreen().getDescriptionText() : null;
    }
}
