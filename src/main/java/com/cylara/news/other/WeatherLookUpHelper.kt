/*
 * Picks coordinates for a weather request, builds four weather-service URLs from manifest
 * settings, fetches a City report through WeatherRepository and passes the result to
 * OnWeatherUpdate callbacks. getWeatherReportForLocation chooses the coordinates: the given
 * TwcLocation, else the device location, else the manifest default. It then calls
 * getWeatherReport, which needs all four URLs before it asks the repository for anything. Both
 * LiveData observers remove themselves on their first emission, so each request is handled once.
 * Separately, getCityFromLatLng reverse-geocodes coordinates into a City, and
 * getWeatherForecastTitle uses it to build a display title for current-location entries.
 */
package com.cylara.news.other

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.data.repository.WeatherRepository
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.data.room.model.weather.WeatherData
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Holds no state of its own; every call reads the manifest singleton afresh, so URLs reflect
 * whatever manifest is loaded at call time.
 */
class WeatherLookUpHelper {

    companion object {

        private val LOG_TAG = WeatherLookUpHelper::class.java.simpleName
        private const val WEATHER_UPDATE_BROADCAST = "WEATHER_UPDATE_BROADCAST"
    }

    /**
     * Each callback has an empty default body, so an implementer overrides only the events it
     * cares about.
     */
    interface OnWeatherUpdate {
        fun onWeatherUpdateSuccess(city: City) {}
        fun onWeatherUpdateFailure(url: String, error: Throwable) {}
        /** The downloaded weather as the device location it was fetched for; null on failure. */
        fun onWeatherDowloaded(weatherData: WeatherData?) {}
    }

    /**
     * Coordinates come from the given location unless it is null or either coordinate is the exact
     * string "0"; only then is the device location or the manifest default used.
     */
    fun getWeatherReportForLocation(context: Context, twcLocation: TwcLocation?, onWeatherUpdate: OnWeatherUpdate) {
        if (twcLocation != null && twcLocation.longitude != "0" && twcLocation.latitude != "0") {
            val location = Location("")
            // A non-numeric coordinate string throws NumberFormatException here, and this method
            // does not catch it.
            location.latitude = twcLocation.latitude.toDouble()
            location.longitude = twcLocation.longitude.toDouble()
            getWeatherReport(context, location, twcLocation.isSelectedLocation(), onWeatherUpdate)
        } else {
            // Read once before observing, so the decision below uses the service state at call
            // time, not at emission time.
            val isLocationServiceEnabled = LocationHelper.isLocationServicesEnabled(context)
            val locationLiveData = LocationUtils.getInstance().getCurrentLocationLiveData()
            locationLiveData.observeForever(object : Observer<TwcLocation?> {
                override fun onChanged(currentlocation: TwcLocation?) {
                    // observeForever is not tied to a lifecycle, so removing the observer before
                    // doing any work keeps it from staying registered and handling later
                    // locations.
                    locationLiveData.removeObserver(this)
                    if (isLocationServiceEnabled && currentlocation != null && currentlocation.isValidLocation()) {
                        val location = Location("")
                        location.latitude = currentlocation.latitude.toDouble()
                        location.longitude = currentlocation.longitude.toDouble()
                        // A device-derived location is never marked as the selected location.
                        getWeatherReport(context, location, false, onWeatherUpdate)
                    } else {
                        // Used when location services are off or the emitted location is null or
                        // fails isValidLocation.
                        val defaultLocation: Location = ManifestUtils.getInstance().defaultLocation
                        getWeatherReport(context, defaultLocation, false, onWeatherUpdate)
                    }
                }
            })
        }
    }

    /**
     * Returns null unless the manifest supplies the daily URL, client ID and API key; a null here
     * makes getWeatherReport fail the whole request.
     */
    private fun getDailyForecastUrl(location: Location): String? {
        val url = ManifestUtils.getInstance().manifest?.weather?.dailyForecastUrl
        if (url != null) {
            val twcClientID = ManifestUtils.getInstance().manifest?.weather?.twcClientID
            if (twcClientID != null) {
                val twcApiKey = ManifestUtils.getInstance().manifest?.weather?.twcApiKey
                if (twcApiKey != null) {
                    // The pattern ".##" keeps at most two decimals and drops a leading zero, so
                    // 40.7128 becomes "40.71" and 0.5 becomes ".5"; output always uses a
                    // period as the decimal separator.
                    val df = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))
                    val latitude = df.format(location.latitude).toString()
                    // With the same rounding, -73.9857 becomes "-73.99".
                    val longitude = df.format(location.longitude).toString()
                    return UrlHelper.addParams(url, latitude, longitude, UrlHelper.getLanguage(), twcClientID, twcApiKey)
                }
            }
        }
        return null
    }

    /**
     * Built exactly like the daily URL but from hourlyForecastUrl, and it needs the same three
     * manifest values.
     */
    private fun getHourlyForecastUrl(location: Location): String? {
        val url = ManifestUtils.getInstance().manifest?.weather?.hourlyForecastUrl
        if (url != null) {
            val twcClientID = ManifestUtils.getInstance().manifest?.weather?.twcClientID
            if (twcClientID != null) {
                val twcApiKey = ManifestUtils.getInstance().manifest?.weather?.twcApiKey
                if (twcApiKey != null) {
                    val df = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))
                    val latitude = df.format(location.latitude).toString()
                    val longitude = df.format(location.longitude).toString()
                    return UrlHelper.addParams(url, latitude, longitude, UrlHelper.getLanguage(), twcClientID, twcApiKey)
                }
            }
        }
        return null
    }

    /**
     * Unlike the forecast URLs, this one needs only the API key, not the client ID.
     */
    private fun getCityUrl(location: Location): String? {
        val url = ManifestUtils.getInstance().manifest?.weather?.cityUrl
        if (url != null) {
            val twcApiKey = ManifestUtils.getInstance().manifest?.weather?.twcApiKey
            if (twcApiKey != null) {
                val df = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))
                val latitude = df.format(location.latitude).toString()
                val longitude = df.format(location.longitude).toString()
                return UrlHelper.addParams(url, latitude, longitude, UrlHelper.getLanguage(), twcApiKey)
            }
        }
        return null
    }

    /**
     * The base URL comes from the appUrls section rather than the weather section; only the API
     * key is appended as a credential.
     */
    private fun getWeatherCurrentConditionUrl(location: Location): String? {
        val url = ManifestUtils.getInstance().manifest?.appUrls?.weatherGeocodeUrl
        if (url != null) {
            val twcApiKey = ManifestUtils.getInstance().manifest?.weather?.twcApiKey
            if (twcApiKey != null) {
                val df = DecimalFormat(".##", DecimalFormatSymbols(Locale.US))
                val latitude = df.format(location.latitude).toString()
                val longitude = df.format(location.longitude).toString()
                return UrlHelper.addParams(url, latitude, longitude, UrlHelper.getLanguage(), twcApiKey)
            }
        }
        return null
    }

    /**
     * Issues one repository request combining all four endpoints; the context parameter is not
     * read here.
     */
    fun getWeatherReport(context: Context, location: Location, isSelectedLocation: Boolean, onWeatherUpdate: OnWeatherUpdate?) {
        val weatherCurrentConditionUrl = getWeatherCurrentConditionUrl(location)
        val dailyForecastUrl = getDailyForecastUrl(location)
        val hourlyForecastUrl = getHourlyForecastUrl(location)
        val cityUrl = getCityUrl(location)
        // If any single URL is missing, no request is made.
        if (weatherCurrentConditionUrl != null && dailyForecastUrl != null && hourlyForecastUrl != null && cityUrl != null) {
            val liveData = WeatherRepository.getWeatherReport(weatherCurrentConditionUrl, dailyForecastUrl, hourlyForecastUrl, cityUrl)
            liveData.observeForever(object : Observer<City?> {
                override fun onChanged(weather: City?) {
                    // Unsubscribes before handling, so only the first City or null emitted is
                    // delivered.
                    liveData.removeObserver(this)
                    if (weather != null) {
                        onWeatherUpdate?.onWeatherUpdateSuccess(weather)
                        // The City is wrapped in a one-entry WeatherData typed CURRENT_LOCATION
                        // whatever isSelectedLocation is.
                        onWeatherUpdate?.onWeatherDowloaded(WeatherData(listOf(TwcLocation(TwcLocationType.CURRENT_LOCATION).apply { city = weather })))
                        // Set after both callbacks have run, so callbacks receive the City before
                        // this flag is written; only the persisted copy is sure to carry it.
                        weather.isSelectedLocation = isSelectedLocation
                        WeatherRepository.upsertWeather(weather, true)
                    } else {
                        // Failures report the current-condition URL, even though the repository
                        // used four URLs.
                        onWeatherUpdate?.onWeatherUpdateFailure(weatherCurrentConditionUrl, Throwable("Weather update failure"))
                        onWeatherUpdate?.onWeatherDowloaded(null)
                    }
                }
            })
        } else {
            // The URL argument is the literal text "null", and onWeatherDowloaded is not called on
            // this path.
            onWeatherUpdate?.onWeatherUpdateFailure("null", Throwable("Weather report url is null"))
        }
    }

    /**
     * Returns null if either coordinate is null or exactly 0.0, if the geocoder finds nothing, or
     * on IOException. Geocoder.getFromLocation blocks while it looks up addresses.
     */
    fun getCityFromLatLng(context: Context, lat: Double?, lng: Double?): City? {
        if (lat != null && lng != null && lat != 0.0 && lng != 0.0) {
            try {
                @Suppress("DEPRECATION")
                val geocoder = Geocoder(context.applicationContext, Locale.getDefault())
                // Asks for at most three candidate addresses so that missing fields can be filled
                // from later candidates.
                val addresses: List<Address>? = geocoder.getFromLocation(lat, lng, 3)
                if (addresses != null && addresses.isNotEmpty()) {
                    val location = City()
                    location.latitude = lat.toString()
                    location.longitude = lng.toString()

                    // Each field comes from the first address that has it, so name, state, country
                    // and zip may come from different addresses.
                    val cityName = getCityName(addresses)
                    location.name = cityName
                    val stateName = getStateName(addresses)
                    // "California" (10 chars) is stored as stateName, while "CA" or an empty
                    // string (no address had a state) is stored as stateAbbr.
                    if (stateName.length > 2) {
                        location.stateName = stateName
                    } else {
                        location.stateAbbr = stateName
                    }

                    val countryName = getCountryName(addresses)
                    location.countryName = countryName
                    val zipCode = getZipCode(addresses)
                    location.preferredZipCode = zipCode

                    return location
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return null
    }

    /**
     * Returns an empty string when no address has a non-empty locality; the state, country and zip
     * helpers below follow the same rule.
     */
    private fun getCityName(addresses: List<Address>): String {
        addresses.forEachIndexed { _, address ->
            if (!address.locality.isNullOrEmpty()) {
                return address.locality
            }
        }
        return ""
    }

    private fun getStateName(addresses: List<Address>): String {
        addresses.forEachIndexed { _, address ->
            if (!address.adminArea.isNullOrEmpty()) {
                return address.adminArea
            }
        }
        return ""
    }

    private fun getCountryName(addresses: List<Address>): String {
        addresses.forEachIndexed { _, address ->
            if (!address.countryName.isNullOrEmpty()) {
                return address.countryName
            }
        }
        return ""
    }

    private fun getZipCode(addresses: List<Address>): String {
        addresses.forEachIndexed { _, address ->
            if (!address.postalCode.isNullOrEmpty()) {
                return address.postalCode
            }
        }
        return ""
    }

    // Returns a "name, state" title, falling back to the weather section name
    fun getWeatherForecastTitle(context: Context, currentLocation: TwcLocation?): String {
        try {
            if (currentLocation != null) {
                // The case-insensitive match against the localized current-location label is what
                // triggers a fresh reverse geocode instead of the stored names.
                if (currentLocation.locationName.equals(context.getString(R.string.current_location), true)) {
                    // A non-numeric coordinate throws NumberFormatException, a subclass of
                    // IllegalArgumentException, which the second catch below turns into the
                    // section name.
                    currentLocation.latitude.toDouble().let { lat ->
                        currentLocation.longitude.toDouble().let { lon ->
                            val cityFromLatLng = getCityFromLatLng(context, lat, lon)
                            if (cityFromLatLng != null && !cityFromLatLng.name.isNullOrEmpty()) {
                                val stateAbbr = cityFromLatLng.stateAbbr
                                val stateName = cityFromLatLng.stateName
                                // The abbreviation wins when both are present; when neither is,
                                // control drops to the stored-field title below.
                                if (stateAbbr.isNullOrEmpty() && stateName.isNullOrEmpty()) {
                                    // No state known; fall back to the stored location name
                                } else if (stateAbbr.isNullOrEmpty()) {
                                    return "${cityFromLatLng.name}, $stateName"
                                } else {
                                    return "${cityFromLatLng.name}, $stateAbbr"
                                }
                            }
                        }
                    }
                }

                // Built from stored fields with whitespace trimmed, e.g. locationName " Austin "
                // and stateAbbr "TX" give "Austin, TX"; the separator is added only when a name
                // already precedes it.
                var forecastTitle = ""
                val locationName = currentLocation.locationName
                if (!locationName.isNullOrEmpty()) {
                    forecastTitle += locationName.trim { it <= ' ' }
                }
                val stateAbbr = currentLocation.stateAbbr
                if (!stateAbbr.isNullOrEmpty()) {
                    if (forecastTitle.isNotEmpty()) forecastTitle += ", "

                    forecastTitle += stateAbbr.trim { it <= ' ' }
                } else {
                    val stateName = currentLocation.stateName
                    if (!stateName.isNullOrEmpty()) {
                        if (forecastTitle.isNotEmpty()) forecastTitle += ", "

                        forecastTitle += stateName.trim { it <= ' ' }
                    }
                }

                // An empty title falls through to the generic weather section name.
                if (forecastTitle.isNotEmpty()) {
                    return forecastTitle
                }
            }
        } catch (e: IllegalStateException) {
            // A failure while building the title never propagates; the section name is shown
            // instead.
            return context.getString(R.string.section_weather)
        } catch (e: IllegalArgumentException) {
            return context.getString(R.string.section_weather)
        }
        return context.getString(R.string.section_weather)
    }
}
