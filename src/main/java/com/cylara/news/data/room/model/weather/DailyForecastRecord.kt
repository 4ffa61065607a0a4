/*
 * Holds a daily forecast as parallel lists, which Gson fills from JSON, and the @SerializedName
 * keys map JSON names that differ from the property names. Each list index is one forecast day.
 * dailyForecastItems wraps each index in a Partial view that reads that day's value from every
 * list, and its day and night halves from the first dayPart entry. Every list must be at least as
 * long as validTimeLocal, or the matching getter throws IndexOutOfBoundsException.
 */
package com.cylara.news.data.room.model.weather

import com.google.gson.annotations.SerializedName

data class DailyForecastRecord(
    val dayOfWeek: List<String>,
    val expirationTimeUtc: List<Long>,
    val moonPhase: List<String>,
    val moonPhaseCode: List<String>,
    val moonPhaseDay: List<Int>,
    val moonriseTimeLocal: List<String>,
    val moonriseTimeUtc: List<Long>,
    @SerializedName("moonsetTimeLocal") val moonSetTimeLocal: List<String>,
    @SerializedName("moonsetTimeUtc") val moonSetTimeUtc: List<Long>,
    val narrative: List<String>,
    val qpf: List<Double>,
    val qpfSnow: List<Double>,
    val sunriseTimeLocal: List<String>,
    val sunriseTimeUtc: List<Long>,
    val sunsetTimeLocal: List<String>,
    val sunsetTimeUtc: List<Long>,
    val temperatureMax: List<Int?>,
    val temperatureMin: List<Int>,

    val validTimeUtc: List<Long>,
    val validTimeLocal: List<String>,
    @SerializedName("daypart") val dayPart: List<DayPartItem>,
) {
    /**
     * A new list is built on every read, with one item per validTimeLocal index, so an empty
     * validTimeLocal gives an empty list.
     */
    val dailyForecastItems: ArrayList<DailyForecastRecordItem>
        get() = ArrayList<DailyForecastRecordItem>().apply {
            for (i in validTimeLocal.indices) {
                add(Partial(i))
            }
        };

    /**
     * Being an inner class, each Partial keeps a reference to its record and reads the lists on
     * each property access rather than copying values.
     */
    inner class Partial(val index: Int) : DailyForecastRecordItem {

        override val dayOfWeek: String
            get() = this@DailyForecastRecord.dayOfWeek[index]
        // Day parts alternate day and night, two entries per forecast day.
        override val day: DayPartRecordItem
            get() = this@DailyForecastRecord.dayPart[0].getDayNight(index * 2)
        override val expirationTimeUtc: Long
            get() = this@DailyForecastRecord.expirationTimeUtc[index]
        override val moonPhase: String
            get() = this@DailyForecastRecord.moonPhase[index]
        override val moonPhaseCode: String
            get() = this@DailyForecastRecord.moonPhaseCode[index]
        override val moonPhaseDay: Int
            get() = this@DailyForecastRecord.moonPhaseDay[index]
        override val moonriseTimeLocal: String
            get() = this@DailyForecastRecord.moonriseTimeLocal[index]
        override val moonriseTimeUtc: Long?
            get() = this@DailyForecastRecord.moonriseTimeUtc[index]
        override val moonSetTimeLocal: String
            get() = this@DailyForecastRecord.moonSetTimeLocal[index]
        override val moonSetTimeUtc: Long?
            get() = this@DailyForecastRecord.moonSetTimeUtc[index]
        override val narrative: String
            get() = this@DailyForecastRecord.narrative[index]
        /**
         * The night entry is the odd slot after that day's entry: for index 2, day reads slot 4
         * and night reads slot 5.
         */
        override val night: DayPartRecordItem
            get() = this@DailyForecastRecord.dayPart[0].getDayNight(index * 2 + 1)
        override val qpf: Double
            get() = this@DailyForecastRecord.qpf[index]
        override val qpfSnow: Double
            get() = this@DailyForecastRecord.qpfSnow[index]
        override val sunriseTimeLocal: String
            get() = this@DailyForecastRecord.sunriseTimeLocal[index]
        override val sunriseTimeUtc: Long?
            get() = this@DailyForecastRecord.sunriseTimeUtc[index]
        override val sunsetTimeLocal: String
            get() = this@DailyForecastRecord.sunsetTimeLocal[index]
        override val sunsetTimeUtc: Long?
            get() = this@DailyForecastRecord.sunsetTimeUtc[index]
        /**
         * When the maximum is null, the minimum stands in: a null max with a min of 12 gives 12.
         */
        override val temperatureMax: Int?
            get() = this@DailyForecastRecord.temperatureMax[index]
                ?: this@DailyForecastRecord.temperatureMin[index]

        override val temperatureMin: Int
            get() = this@DailyForecastRecord.temperatureMin[index]
        override val validTimeLocal: String
            get() = this@DailyForecastRecord.validTimeLocal[index]
        override val validTimeUtc: Long
            get() = this@DailyForecastRecord.validTimeUtc[index]
    }
}
