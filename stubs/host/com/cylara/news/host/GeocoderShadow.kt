/*
 * Stand-in for the device's Geocoder (a device service; Robolectric's answers nothing). This Robolectric
 * shadow answers from the content server stand-in's place data (stubs/server/data/weather/places.json),
 * nearest place first, as a device's geocoder names the places around a point. Registered through
 * src/test/resources/robolectric.properties, so the start (LaunchApp) and every test get it.
 */
package com.cylara.news.host

import android.location.Address
import android.location.Geocoder
import com.cylara.news.server.ContentServer
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The places nearest to a point: locality, state, country, postal code and coordinates. */
@Implements(Geocoder::class)
class ShadowGeocoder {
    /**
     * Unlike Android's Geocoder, an out-of-range latitude or longitude throws no
     * IllegalArgumentException here.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        ContentServer.placesNear(latitude, longitude).take(maxResults).map { place ->
            Address(Locale.getDefault()).apply {
                locality = place.get("name").asString
                adminArea = place.get("stateName").asString
                countryName = place.get("countryName").asString
                postalCode = place.get("preferredZipCode").asString
                this.latitude = place.get("latitude").asDouble
                this.longitude = place.get("longitude").asDouble
            }
        }
}
