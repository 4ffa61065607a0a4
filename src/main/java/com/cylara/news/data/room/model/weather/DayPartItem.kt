/*
 * Holds forecast day-part data as parallel lists, one per attribute, where position i in each list
 * describes the same day part. getDayNight wraps an index in an inner Partial view that implements
 * DayPartRecordItem. Each property of that view reads position i from the matching list of the
 * outer instance when it is accessed. Nothing is copied into the view, and callers must keep the
 * index within the lists' range.
 */
package com.cylara.news.data.room.model.weather

/**
 * The lists are expected to be aligned: an index valid in one list should be valid in all of them.
 * If one list is shorter, only the getter for that list throws IndexOutOfBoundsException. Null
 * elements mean no value for that day part and are passed through unchanged.
 */
data class DayPartItem(

    val cloudCover: List<Int?>,
    val dayOrNight: List<String?>,
    val daypartName: List<String?>,
    val iconCode: List<Int?>,
    val iconCodeExtend: List<Int?>,
    val narrative: List<String?>,
    val precipChance: List<Int?>,
    val precipType: List<String?>,
    val qpf: List<Double?>,
    val qpfSnow: List<Double?>,
    val qualifierPhrase: List<String?>,
    val relativeHumidity: List<Int?>,
    val snowRange: List<String?>,
    val temperature: List<Int?>,
    val temperatureHeatIndex: List<Int?>,
    val temperatureWindChill: List<Int?>,
    val thunderCategory: List<String?>,
    val thunderIndex: List<Int?>,
    val uvDescription: List<String?>,
    val uvIndex: List<Int?>,
    val windDirection: List<Int?>,
    val windDirectionCardinal: List<String?>,
    val windPhrase: List<String?>,
    val windSpeed: List<Int?>,
    val wxPhraseLong: List<String?>,
    val wxPhraseShort: List<String?>
) {
    /**
     * No bounds check happens here, so an out-of-range index still builds a view and fails only
     * when a property is read. For example, with lists of size 2, getDayNight(5) returns normally,
     * but reading temperature throws.
     */
    fun getDayNight(index: Int): DayPartRecordItem = Partial(index)

    // A single day part: reads the entry at [index] from each of the parallel lists.
    inner class Partial(
        val index: Int
    ) : DayPartRecordItem {
        // Getters hold no cached value and index the outer lists on each access, so every read
        // goes back to this DayPartItem's lists.
        override val cloudCover: Int?
            get() = this@DayPartItem.cloudCover[index]
        override val dayOrNight: String?
            get() = this@DayPartItem.dayOrNight[index]
        override val daypartName: String?
            get() = this@DayPartItem.daypartName[index]
        override val iconCode: Int?
            get() = this@DayPartItem.iconCode[index]
        override val iconCodeExtend: Int?
            get() = this@DayPartItem.iconCodeExtend[index]
        override val narrative: String?
            get() = this@DayPartItem.narrative[index]
        override val precipChance: Int?
            get() = this@DayPartItem.precipChance[index]
        override val precipType: String?
            get() = this@DayPartItem.precipType[index]
        override val qpf: Double?
            get() = this@DayPartItem.qpf[index]
        override val qpfSnow: Double?
            get() = this@DayPartItem.qpfSnow[index]
        override val qualifierPhrase: String?
            get() = this@DayPartItem.qualifierPhrase[index]
        override val relativeHumidity: Int?
            get() = this@DayPartItem.relativeHumidity[index]
        override val snowRange: String?
            get() = this@DayPartItem.snowRange[index]
        override val temperature: Int?
            get() = this@DayPartItem.temperature[index]
        override val temperatureHeatIndex: Int?
            get() = this@DayPartItem.temperatureHeatIndex[index]
        override val temperatureWindChill: Int?
            get() = this@DayPartItem.temperatureWindChill[index]
        override val thunderCategory: String?
            get() = this@DayPartItem.thunderCategory[index]
        override val thunderIndex: Int?
            get() = this@DayPartItem.thunderIndex[index]
        override val uvDescription: String?
            get() = this@DayPartItem.uvDescription[index]
        override val uvIndex: Int?
            get() = this@DayPartItem.uvIndex[index]
        override val windDirection: Int?
            get() = this@DayPartItem.windDirection[index]
        override val windDirectionCardinal: String?
            get() = this@DayPartItem.windDirectionCardinal[index]
        override val windPhrase: String?
            get() = this@DayPartItem.windPhrase[index]
        override val windSpeed: Int?
            get() = this@DayPartItem.windSpeed[index]
        override val wxPhraseLong: String?
            get() = this@DayPartItem.wxPhraseLong[index]
        // The element is returned as stored, so a null result means the list holds null at this
        // position. A missing position throws instead of returning null.
        override val wxPhraseShort: String?
            get() = this@DayPartItem.wxPhraseShort[index]
    }
}
