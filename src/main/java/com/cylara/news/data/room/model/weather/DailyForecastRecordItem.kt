/*
 * Read-only view of one forecast day, which Day's record constructor copies from. The day-level
 * values are declared non-null except the four UTC rise and set times and temperatureMax, while
 * the values of the two parts may all be null.
 */
package com.cylara.news.data.room.model.weather

/**
 * One day of the daily forecast record, with its [day] and [night] parts.
 */
interface DailyForecastRecordItem {
    val dayOfWeek: String
    val day: DayPartRecordItem
    val expirationTimeUtc: Long
    val moonPhase: String
    val moonPhaseCode: String
    val moonPhaseDay: Int
    val moonriseTimeLocal: String
    val moonriseTimeUtc: Long?
    val moonSetTimeLocal: String
    val moonSetTimeUtc: Long?
    val narrative: String
    val night: DayPartRecordItem
    val qpf: Double
    val qpfSnow: Double
    val sunriseTimeLocal: String
    val sunriseTimeUtc: Long?
    val sunsetTimeLocal: String
    val sunsetTimeUtc: Long?
    val temperatureMax: Int?
    val temperatureMin: Int
    val validTimeLocal: String
    val validTimeUtc: Long
}
