/*
 * Read-only view of one forecast hour, given as getter methods. Only getTemperatureFeelsLike and
 * getWindGust may return null; every other value is declared non-null, so an implementation must
 * supply each one. The hour's time comes both as the text of getValidTimeLocal and as the number
 * of getValidTimeUtc.
 */
package com.cylara.news.data.room.model.weather

/**
 * One hour of the hourly forecast record.
 */
interface HourlyForecastRecordItem {
    fun getValidTimeLocal(): String
    fun getDayOfWeek(): String
    fun getTemperature(): Int
    fun getCloudCover(): Int
    fun getIconCode(): Int
    fun getIconCodeExtend(): Int
    fun getPrecipChance(): Int
    fun getPrecipType(): String
    fun getPressureMeanSeaLevel(): Double
    fun getQpf(): Double
    fun getQpfSnow(): Double
    fun getRelativeHumidity(): Int
    fun getTemperatureDewPoint(): Int
    fun getTemperatureFeelsLike(): Int?
    fun getTemperatureHeatIndex(): Int
    fun getTemperatureWindChill(): Int
    fun getUvDescription(): String
    fun getUvIndex(): Int
    fun getValidTimeUtc(): Long
    fun getVisibility(): Double
    fun getWxPhraseLong(): String
    fun getWxPhraseShort(): String
    fun getWxSeverity(): Int
    fun getDayOrNight(): String
    fun getWindDirection(): Int
    fun getWindDirectionCardinal(): String
    fun getWindGust(): Int?
    fun getWindSpeed(): Int
}
