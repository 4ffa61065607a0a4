package com.cylara.news.data.room.model.weather;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A temperature in degrees Fahrenheit, as the weather service reports it. A missing reading keeps
 * a null value, and then toCelsius is null too.
 */
public class Temperature implements Parcelable {

    private Integer value;

    public Temperature() {
    }

    public Temperature(Integer value) {
        this.value = value;
    }

    protected Temperature(Parcel in) {
        // readValue keeps a written null, so a missing reading stays missing after parcelling.
        value = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Rounded to the nearest degree, so 70 F gives 21 C and 32 F gives 0 C.
     */
    public Integer toCelsius() {
        if (value == null) {
            return null;
        }
        // Float math before rounding: 70 F gives 38 * 5 / 9 = 21.1, rounded to 21; 32 F gives 0.
        return Math.round((value - 32) * 5f / 9f);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Temperature> CREATOR = new Creator<Temperature>() {
        @Override
        public Temperature createFromParcel(Parcel in) {
            return new Temperature(in);
        }

        @Override
        public Temperature[] newArray(int size) {
            return new Temperature[size];
        }
    };
}
