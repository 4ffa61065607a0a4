/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): AirshipConfigOptions. As the real
   SDK does when takeOff gets no options, it reads the app's assets/airshipconfig.properties; the stand-in
   uses only deviceUrl, the Airship device API that the inbox fetches its messages from. */
package com.urbanairship;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

    private static final String DEFAULT_DEVICE_URL = "https://device-api.urbanairship.com/";

    public final String deviceUrl;

    AirshipConfigOptions(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }

    /** The options in assets/airshipconfig.properties, or the defaults when there is none. */
    static AirshipConfigOptions fromDefaultProperties(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
            properties.load(in);
        } catch (Exception e) {
            // no file: defaults
        }
        return new AirshipConfigOptions(properties.getProperty("deviceUrl", DEFAULT_DEVICE_URL).trim());
    }
}
