package com.cylara.news.data.room.model.weather;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.cylara.news.R;
import com.cylara.news.enums.TwcLocationType;

import java.util.Arrays;
import java.util.List;

/**
 * A stored weather location: the device's current location, the market location, home, work or
 * one the user added from the place search. The current location and the market location each
 * keep a fixed id, so storing a new one replaces the old row; the others are identified by their
 * coordinates. Coordinates are strings, and "0" means no location.
 */
@Entity(tableName = "twc_location")
public class TwcLocation implements Parcelable, Cloneable, Comparable<TwcLocation> {

    // Country names (and codes) whose locations can receive weather alerts.
    private static final List<String> ALERT_COUNTRIES =
            Arrays.asList("United States", "United States of America", "US", "USA", "Puerto Rico", "PR");

    // Declared first: Room sets the columns in declaration order, so the details setCity fills in
    // are then overwritten by the stored columns.
    private City city;

    /**
     * "CURRENT_LOCATION" or "MARKET" for those types, otherwise "latitude,longitude"; empty until
     * setCity or a type change sets it.
     */
    @PrimaryKey
    @NonNull
    private String id = "";
    private String locationName;
    private String stateAbbr;
    private String stateName;
    private String countryName;
    private String preferredZipCode;
    private String latitude = "0";
    private String longitude = "0";
    private int locationType = TwcLocationType.TWC_LOCATION.getValue();
    private boolean selectedLocation;
    private boolean alertOn;
    private long addedWhen;
    private String subAdminDistrict;
    private String subLocality;
    private String timeZone;
    private String locale;

    public TwcLocation() {
    }

    /**
     * Goes through setLocationTypeEnum so the current location and market get their fixed id.
     */
    @Ignore
    public TwcLocation(@NonNull TwcLocationType type) {
        setLocationTypeEnum(type);
    }

    @Ignore
    public TwcLocation(boolean alertOn, @NonNull TwcLocationType type) {
        this(type);
        this.alertOn = alertOn;
    }

    @Ignore
    protected TwcLocation(Parcel in) {
        // Reads in the order writeToParcel writes, the city first; a change to one must be made to
        // the other.
        city = in.readParcelable(City.class.getClassLoader());
        id = in.readString();
        locationName = in.readString();
        stateAbbr = in.readString();
        stateName = in.readString();
        countryName = in.readString();
        preferredZipCode = in.readString();
        // A written null coordinate stays null here, unlike City's "0" fallback; isValidLocation
        // then returns false.
        latitude = in.readString();
        longitude = in.readString();
        locationType = in.readInt();
        selectedLocation = in.readByte() != 0;
        alertOn = in.readByte() != 0;
        addedWhen = in.readLong();
        subAdminDistrict = in.readString();
        subLocality = in.readString();
        timeZone = in.readString();
        locale = in.readString();
    }

    public City getCity() {
        return city;
    }

    /**
     * Keeps the place and its weather, and fills in from it only the details this location does
     * not have yet (id, name, state, country, zip code, coordinates): a stored location keeps its
     * own name, such as the current location's label.
     */
    public void setCity(City city) {
        // The city is replaced even by null, which clears the previous one.
        this.city = city;
        if (city == null) {
            return;
        }
        // Coordinates are filled before the id so the id is built from the city's values. Example:
        // latitude "0" and a city at "40.7", "-74.0" give id "40.7,-74.0".
        if (isEmpty(latitude) || "0".equals(latitude)) {
            latitude = city.getLatitude();
        }
        if (isEmpty(longitude) || "0".equals(longitude)) {
            longitude = city.getLongitude();
        }
        // The fixed id of the current location or the market is never empty, so it is kept.
        if (isEmpty(id)) {
            id = latitude + "," + longitude;
        }
        if (isEmpty(locationName)) {
            locationName = city.getName();
        }
        if (isEmpty(stateAbbr)) {
            stateAbbr = city.getStateAbbr();
        }
        if (isEmpty(stateName)) {
            stateName = city.getStateName();
        }
        if (isEmpty(countryName)) {
            countryName = city.getCountryName();
        }
        if (isEmpty(preferredZipCode)) {
            preferredZipCode = city.getPreferredZipCode();
        }
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getStateAbbr() {
        return stateAbbr;
    }

    public void setStateAbbr(String stateAbbr) {
        this.stateAbbr = stateAbbr;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPreferredZipCode() {
        return preferredZipCode;
    }

    public void setPreferredZipCode(String preferredZipCode) {
        this.preferredZipCode = preferredZipCode;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * The stored TwcLocationType value.
     */
    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    /**
     * Null for a stored value that no TwcLocationType has.
     */
    @Nullable
    public TwcLocationType getLocationTypeEnum() {
        for (TwcLocationType type : TwcLocationType.values()) {
            if (type.getValue() == locationType) {
                return type;
            }
        }
        return null;
    }

    /**
     * The current location and the market location take their fixed id along with the type; a
     * location that leaves one of those types is identified by its coordinates again, so it does
     * not replace the current location or market row when stored.
     */
    public void setLocationTypeEnum(@Nullable TwcLocationType type) {
        if (type == null) {
            return;
        }
        locationType = type.getValue();
        // Example: a location at 40.7,-74.0 typed CURRENT_LOCATION gets id "CURRENT_LOCATION";
        // moved to another type later, its id is "40.7,-74.0" again.
        if (type == TwcLocationType.CURRENT_LOCATION || type == TwcLocationType.MARKET) {
            id = type.name();
        } else if (id.equals(TwcLocationType.CURRENT_LOCATION.name()) || id.equals(TwcLocationType.MARKET.name())) {
            // Uses the coordinates as they stand, so a location still at "0", "0" gets id "0,0".
            id = latitude + "," + longitude;
        }
    }

    public boolean isSelectedLocation() {
        return selectedLocation;
    }

    public void setSelectedLocation(boolean selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    /**
     * Whether the user turned weather alerts on for this location.
     */
    public boolean isAlertOn() {
        return alertOn;
    }

    @Ignore
    public boolean getAlertOn() {
        return alertOn;
    }

    public void setAlertOn(boolean alertOn) {
        this.alertOn = alertOn;
    }

    /**
     * Time the location was stored, in milliseconds; locations of one type are sorted by it.
     */
    public long getAddedWhen() {
        return addedWhen;
    }

    public void setAddedWhen(long addedWhen) {
        this.addedWhen = addedWhen;
    }

    public String getSubAdminDistrict() {
        return subAdminDistrict;
    }

    public void setSubAdminDistrict(String subAdminDistrict) {
        this.subAdminDistrict = subAdminDistrict;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    // The geocoder's names for the location fields.

    public String getName() {
        return locationName;
    }

    public void setName(String name) {
        locationName = name;
    }

    public String getAdministrativeArea() {
        return stateName;
    }

    public void setAdministrativeArea(String administrativeArea) {
        stateName = administrativeArea;
    }

    public String getPostCode() {
        return preferredZipCode;
    }

    public void setPostCode(String postCode) {
        preferredZipCode = postCode;
    }

    public String getCountry() {
        return countryName;
    }

    public void setCountry(String country) {
        countryName = country;
    }

    /**
     * True when both coordinates are numbers and neither is 0, so the "0" placeholder of a current
     * location that was never found is not valid.
     */
    public boolean isValidLocation() {
        try {
            // parseDouble throws NullPointerException on null and NumberFormatException on
            // non-numeric text; both count as invalid. Example: "40.7", "0.0" is invalid.
            return Double.parseDouble(latitude) != 0.0 && Double.parseDouble(longitude) != 0.0;
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Weather alerts are sent only for valid locations in the United States (Puerto Rico
     * included).
     */
    public boolean isAlertsAllowed() {
        // The name is trimmed, so " US" matches; the match is case-sensitive, so "us" does not.
        return isValidLocation() && countryName != null && ALERT_COUNTRIES.contains(countryName.trim());
    }

    /**
     * "Name, ST" (or "Name, State" without an abbreviation); the current location reads as the
     * current location label.
     */
    public String toString(Context context) {
        // The label wins over any stored name for the current location.
        if (locationType == TwcLocationType.CURRENT_LOCATION.getValue()) {
            return context.getString(R.string.current_location);
        }
        StringBuilder builder = new StringBuilder();
        if (!isEmpty(locationName)) {
            builder.append(locationName.trim());
        }
        // The abbreviation is preferred, an empty one falls back to the state name. Example:
        // "Austin" and "TX" give "Austin, TX"; with no name, just "TX".
        String state = isEmpty(stateAbbr) ? stateName : stateAbbr;
        if (!isEmpty(state)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(state.trim());
        }
        return builder.toString();
    }

    @NonNull
    @Override
    public TwcLocation clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the same City.
            return (TwcLocation) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached, since this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Sorted by type (current location, market, home, work, others), then by the time added.
     */
    @Override
    public int compareTo(@NonNull TwcLocation other) {
        if (locationType != other.locationType) {
            // Integer.compare avoids the overflow that subtracting the two values could give.
            return Integer.compare(locationType, other.locationType);
        }
        return Long.compare(addedWhen, other.addedWhen);
    }

    /**
     * Equal when id and type match; selection and alert state are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TwcLocation)) return false;
        TwcLocation other = (TwcLocation) o;
        // Two rows for one place with different types are not equal.
        return locationType == other.locationType && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, so equal locations hash alike.
        return 31 * id.hashCode() + locationType;
    }

    private static boolean isEmpty(String value) {
        // Null and "" count as empty; a string of spaces does not.
        return value == null || value.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel layout the Parcel constructor reads, field for field in this order.
        dest.writeParcelable(city, flags);
        dest.writeString(id);
        dest.writeString(locationName);
        dest.writeString(stateAbbr);
        dest.writeString(stateName);
        dest.writeString(countryName);
        dest.writeString(preferredZipCode);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeInt(locationType);
        // Booleans go as bytes 1 or 0; any nonzero byte reads back as true.
        dest.writeByte((byte) (selectedLocation ? 1 : 0));
        dest.writeByte((byte) (alertOn ? 1 : 0));
        dest.writeLong(addedWhen);
        dest.writeString(subAdminDistrict);
        dest.writeString(subLocality);
        dest.writeString(timeZone);
        dest.writeString(locale);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TwcLocation> CREATOR = new Creator<TwcLocation>() {
        @Override
        public TwcLocation createFromParcel(Parcel in) {
            return new TwcLocation(in);
        }

        @Override
        public TwcLocation[] newArray(int size) {
            return new TwcLocation[size];
        }
    };
}
