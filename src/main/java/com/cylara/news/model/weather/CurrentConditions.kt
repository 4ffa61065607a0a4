package com.cylara.news.model.weather

/**
 * The current observation for a location as the weather service sends it. Values the service
 * may leave out (null when it has no reading) are nullable.
 */
class CurrentConditions {
    var dayOrNight: String = ""
    var iconCode: Int? = null
    var temperature: Int? = null
    var temperatureFeelsLike: Int? = null
    /**
     * Humidity defaults to 0 rather than null, so a missing reading reads the same as zero
     * humidity.
     */
    var relativeHumidity: Int = 0
    var wxPhraseLong: String = ""
    var precip24Hour: Double? = null
    var visibility: Double? = null
    var sunriseTimeLocal: String? = null
    var sunsetTimeLocal: String? = null
    var windSpeed: Int? = null
    var windDirectionCardinal: String? = null
    var windGust: Int? = null
    var windDirection: Int? = null
}
