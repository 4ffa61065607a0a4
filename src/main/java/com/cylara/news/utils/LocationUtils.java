package com.cylara.news.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.cylara.news.NbcNews;
import com.cylara.news.R;
import com.cylara.news.data.room.NbcRoomDatabase;
import com.cylara.news.data.room.RoomHandler;
import com.cylara.news.data.room.dao.LocationDao;
import com.cylara.news.data.room.model.weather.City;
import com.cylara.news.data.room.model.weather.TwcLocation;
import com.cylara.news.enums.TwcLocationType;
import com.cylara.news.model.manifest.Manifest;
import com.cylara.news.other.WeatherLookUpHelper;
import com.weather.pangea.geom.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stored weather locations: the device's current location, the market (the station's default
 * location), and the locations the user added. Writes run on a background thread; callers passing
 * a RoomHandler hear back through it (ADD, REMOVE with whether the selected location went, UPDATE).
 * Written in Java so that its state reads both as properties and as getter calls.
 */
public final class LocationUtils {

    /**
     * Eager singleton; its state and its single writer thread are shared by the whole app.
     */
    private static final LocationUtils instance = new LocationUtils();

    /**
     * Preference written on every location change; WeatherFragment listens for it.
     */
    private static final String PREF_LOCATION_CHANGE = "LOCATION_CHANGE";
    private static final String PREF_CURRENT_ALERT_ON = "isCurrentAlertOn";

    /**
     * Two map points closer than this (degrees) count as the same place.
     */
    private static final double LOCATION_TOLERANCE = 0.0001;

    /**
     * deleteCurrentLocation's result when the removed current location was the selected one.
     */
    private static final int SELECTED_CURRENT_LOCATION_REMOVED = 113;
    private static final int NO_CURRENT_LOCATION = -1;

    /**
     * One thread, so writes run one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks are posted here so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These two fields are only touched on the calling thread, never inside the executor.
     */
    private TwcLocation selectedLocation;
    private TwcLocation userSelectedLocation;
    /**
     * The market location as updateMarketLocation last named it; new market locations take its name.
     */
    private volatile TwcLocation namedMarketLocation;

    private LocationUtils() {
    }

    public static LocationUtils getInstance() {
        return instance;
    }

    public static boolean isLocationsEqual(LatLng first, LatLng second) {
        // Null on either side counts as different; e.g. 40.00001 and 40.00008 are the same place,
        // 40.0 and 40.0002 are not.
        return first != null && second != null
                && Math.abs(first.getLatitude() - second.getLatitude()) < LOCATION_TOLERANCE
                && Math.abs(first.getLongitude() - second.getLongitude()) < LOCATION_TOLERANCE;
    }

    private static Context getContext() {
        return NbcNews.Companion.getNbcNews();
    }

    private static LocationDao getLocationDao() {
        return NbcRoomDatabase.Companion.getInstance().locationDao();
    }

    public LiveData<TwcLocation> getCurrentLocationLiveData() {
        return getLocationDao().findCurrentLocationLiveData(TwcLocationType.CURRENT_LOCATION.getValue());
    }

    public LiveData<TwcLocation> getSelectedLocationLiveData() {
        return getLocationDao().findSelectedLocationLiveData();
    }

    /**
     * The location the weather screen shows, which may differ from the stored selection.
     */
    public TwcLocation getUserSelectedLocation() {
        return userSelectedLocation;
    }

    public void setUserSelectedLocation(TwcLocation userSelectedLocation) {
        this.userSelectedLocation = userSelectedLocation;
    }

    /**
     * The location last made the selected one through setSelectedLocation.
     */
    public TwcLocation getSelectedLocation() {
        return selectedLocation;
    }

    /**
     * Stores the location (added if new) as the only selected one.
     */
    public void setSelectedLocation(final TwcLocation location) {
        if (location == null) {
            return;
        }
        // Flag and field are set before the write is queued, so getSelectedLocation reflects the
        // change at once.
        location.setSelectedLocation(true);
        selectedLocation = location;
        // One transaction, so observers of the selection never see a moment without one.
        executor.execute(() -> NbcRoomDatabase.Companion.getInstance().runInTransaction(() -> {
            LocationDao dao = getLocationDao();
            dao.resetSelectedLocation();
            dao.updateLocation(location);
        }));
    }

    /**
     * Selects a stored location; the handler hears UPDATE when done.
     */
    public void updateSelectedLocation(final TwcLocation location, final RoomHandler handler) {
        if (location == null) {
            return;
        }
        executor.execute(() -> {
            getLocationDao().setSelectedLocation(location);
            // Sent from the executor thread; the handler's looper decides where it is handled.
            handler.sendEmptyMessage(RoomHandler.UPDATE);
        });
    }

    /**
     * Saves a location as home or work (by its type) and selects it; the handler hears UPDATE.
     */
    public void updateHomeLocation(final TwcLocation location, final RoomHandler handler) {
        if (location == null) {
            return;
        }
        // Keeps the original time of a location stored before; 0 means never set.
        if (location.getAddedWhen() == 0L) {
            location.setAddedWhen(System.currentTimeMillis());
        }
        executor.execute(() -> {
            getLocationDao().setHomeLocation(location);
            handler.sendEmptyMessage(RoomHandler.UPDATE);
        });
    }

    /**
     * Saves the location's changed details, such as its alert switch.
     */
    public void updateLocation(final TwcLocation location) {
        if (location == null) {
            return;
        }
        executor.execute(() -> getLocationDao().updateLocation(location));
    }

    public void storeLocation(TwcLocation location) {
        storeLocation(location, null);
    }

    /**
     * Adds or replaces the location; the listener hears when it is stored.
     */
    public void storeLocation(TwcLocation location, LocationDao.OnInsert listener) {
        if (location == null) {
            return;
        }
        // Runs through the DAO's own task, not this executor, so its order against the other
        // writes is not guaranteed.
        getLocationDao().getInsertTask(location, listener).execute();
    }

    /**
     * Removes a stored location; the handler hears REMOVE with whether it was the selected one.
     */
    public void removeLocation(final TwcLocation location, final RoomHandler handler) {
        if (location == null) {
            return;
        }
        // Captured now on the calling thread, so the reply reflects the flag as it was when
        // removal was asked.
        final boolean wasSelected = location.isSelectedLocation();
        executor.execute(() -> {
            // Only a row that was actually deleted is reported; a location never stored sends
            // nothing.
            if (getLocationDao().deleteLocation(location) > 0) {
                handler.sendMessage(handler.obtainMessage(RoomHandler.REMOVE, wasSelected));
            }
        });
    }

    /**
     * Forgets the device's current location (e.g. when location permission is gone); the handler
     * hears REMOVE with whether it was the selected one. Nothing is sent when there was none.
     */
    public void removeCurrentLocation(final RoomHandler handler) {
        executor.execute(() -> {
            int result = getLocationDao().deleteCurrentLocation();
            // Any other result is a current location that was not selected, reported as false.
            if (result != NO_CURRENT_LOCATION) {
                handler.sendMessage(handler.obtainMessage(RoomHandler.REMOVE,
                        result == SELECTED_CURRENT_LOCATION_REMOVED));
            }
        });
    }

    /**
     * Forgets the device's current location; the listener hears on the main thread when done.
     */
    public void removeCurrentStoredLocation(final LocationDao.OnInsert listener) {
        executor.execute(() -> {
            // The result is ignored, so the listener hears even when there was nothing to delete.
            getLocationDao().deleteCurrentLocation();
            if (listener != null) {
                mainHandler.post(listener::onInserted);
            }
        });
    }

    /**
     * Stores the market location from the manifest; the handler hears UPDATE when done.
     */
    public void updateMarketLocation(final RoomHandler handler) {
        // Built on the calling thread; the naming needs the network and runs on the executor.
        final TwcLocation marketLocation = createMarketLocation();
        executor.execute(() -> {
            // Done before the store, so the stored row already carries the place name.
            fillPlaceDetails(marketLocation);
            // Remembered before the store, so a market location built meanwhile at the same point
            // takes this name.
            namedMarketLocation = marketLocation;
            getLocationDao().updateMarketLocation(marketLocation);
            handler.sendEmptyMessage(RoomHandler.UPDATE);
        });
    }

    /**
     * Records what changed ("LOCATION_ADD", "LOCATION_SELECT", "LOCATION_UPDATE",
     * "LOCATION_REMOVE"). The value is removed first, so the same change twice is heard twice.
     */
    public void updateLocationChange(String change) {
        SharedPreferences preferences = SharedPreferences.getInstance();
        preferences.clear(PREF_LOCATION_CHANGE);
        preferences.put(PREF_LOCATION_CHANGE, change);
    }

    /**
     * The locations used before the user has any: the current location (not yet found) and the
     * market location, which is the selected one.
     */
    public List<TwcLocation> createDefaultTwcLocations() {
        List<TwcLocation> locations = new ArrayList<>();
        locations.add(createUnknownCurrentLocation());
        TwcLocation marketLocation = createMarketLocation();
        // The market is the one default that starts selected, with its alert on.
        marketLocation.setSelectedLocation(true);
        marketLocation.setAlertOn(true);
        locations.add(marketLocation);
        return locations;
    }

    /**
     * The default locations stored at the end of onboarding; see createDefaultTwcLocations.
     */
    public List<TwcLocation> createDefaultLocations() {
        return createDefaultTwcLocations();
    }

    /**
     * The current location entry before a position is known: it has the current location label
     * and the user's current location alert choice.
     */
    public TwcLocation createUnknownCurrentLocation() {
        boolean alertOn = SharedPreferences.getInstance().getBoolean(PREF_CURRENT_ALERT_ON, false);
        // The current location alert is off until the user has turned it on.
        TwcLocation location = new TwcLocation(alertOn, TwcLocationType.CURRENT_LOCATION);
        location.setLocationName(getContext().getString(R.string.current_location));
        location.setAddedWhen(System.currentTimeMillis());
        return location;
    }

    public boolean isValidLocation(TwcLocation location) {
        return location != null && location.isValidLocation();
    }

    /**
     * Stores the device's position as the selected current location, with the place details the
     * weather lookup found for it.
     */
    public void setAccurateLocationForCoordinates(Context context, Location location, TwcLocation twcLocation) {
        // A fresh entry when none is passed; a passed entry is changed in place.
        TwcLocation currentLocation = twcLocation != null ? twcLocation : createUnknownCurrentLocation();
        currentLocation.setLatitude(String.valueOf(location.getLatitude()));
        currentLocation.setLongitude(String.valueOf(location.getLongitude()));
        // Forced to CURRENT_LOCATION even if the passed entry had another type.
        currentLocation.setLocationTypeEnum(TwcLocationType.CURRENT_LOCATION);
        currentLocation.setLocationName(context.getString(R.string.current_location));
        if (currentLocation.getAddedWhen() == 0L) {
            currentLocation.setAddedWhen(System.currentTimeMillis());
        }
        // This is also the write: the location becomes the only selected one.
        setSelectedLocation(currentLocation);
    }

    /**
     * The country at the coordinates, "" when it cannot be found. Looks it up over the network.
     */
    public String getNonNullCountryName(double latitude, double longitude) {
        // Blocks on a network lookup, so it must not run on the main thread.
        City city = new WeatherLookUpHelper().getCityFromLatLng(getContext(), latitude, longitude);
        String countryName = city != null ? city.getCountryName() : null;
        return countryName != null ? countryName : "";
    }

    private TwcLocation createMarketLocation() {
        TwcLocation location = new TwcLocation(TwcLocationType.MARKET);
        // Without a manifest the coordinates stay unset.
        Manifest manifest = ManifestUtils.getInstance().getManifest();
        if (manifest != null) {
            // Stored as strings, e.g. 40.7128 becomes "40.7128"; the name match below compares
            // these strings.
            location.setLatitude(String.valueOf(manifest.getWeather().getDefaultLatitude()));
            location.setLongitude(String.valueOf(manifest.getWeather().getDefaultLongitude()));
            location.setPreferredZipCode(manifest.getWeather().getMarketDefaultPostalCode());
        }
        // Read once into a local, as the executor thread may replace the field meanwhile.
        TwcLocation named = namedMarketLocation;
        // A name is reused only when both coordinate strings match exactly, so a moved market
        // point gets no old name.
        if (named != null && Objects.equals(named.getLatitude(), location.getLatitude())
                && Objects.equals(named.getLongitude(), location.getLongitude())) {
            location.setLocationName(named.getLocationName());
            location.setStateAbbr(named.getStateAbbr());
            location.setStateName(named.getStateName());
            location.setCountryName(named.getCountryName());
        }
        // Stamped on every call, so each market update carries a new addedWhen.
        location.setAddedWhen(System.currentTimeMillis());
        return location;
    }

    /**
     * Names the location after the place at its coordinates, when the geocoder finds one.
     */
    private void fillPlaceDetails(TwcLocation location) {
        // An invalid location is left unnamed and no lookup is made.
        if (!location.isValidLocation()) {
            return;
        }
        City city = new WeatherLookUpHelper().getCityFromLatLng(getContext(),
                Double.parseDouble(location.getLatitude()), Double.parseDouble(location.getLongitude()));
        // When no place is found, the location keeps any name it already had, e.g. one reused from
        // the last market update.
        if (city == null) {
            return;
        }
        location.setLocationName(city.getName());
        location.setStateAbbr(city.getStateAbbr());
        location.setStateName(city.getStateName());
        location.setCountryName(city.getCountryName());
    }
}
