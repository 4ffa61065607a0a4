/*
 * Holds one hourly forecast entry built from a HourlyForecastRecordItem, with a legacy icon code
 * and a local time string.
 */
package com.cylara.news.data.room.model.weather

import com.cylara.news.utils.DateTimeUtils

class Hour(val dayOrNight: DayOrNight,
           val iconCode: Int,
           val precipitationChance: Int,
           val temperature: Temperature,
           val validTimeUtc: Long,
           val wind: Wind) {

    constructor(hourlyForecast: HourlyForecastRecordItem) : this(dayOrNight = DayOrNight.from(hourlyForecast.getDayOrNight()),
        iconCode = hourlyForecast.getIconCode(),
        precipitationChance = hourlyForecast.getPrecipChance(),
        temperature = Temperature(hourlyForecast.getTemperature()),
        validTimeUtc = hourlyForecast.getValidTimeUtc(),
        wind = Wind(hourlyForecast.getWindSpeed(),hourlyForecast.getWindDirectionCardinal()))

    val legacyIconCode
        get() = WeatherIconMapper.getLegacyIconCode(iconCode, dayOrNight)

    /**
     * validTimeUtc is treated as seconds. For example, 1,700,000,000 becomes 1,700,000,000,000
     * milliseconds before formatting.
     */
    fun getLocalTime(format: String): String = DateTimeUtils.getTime(validTimeUtc * 1000, format)
}
