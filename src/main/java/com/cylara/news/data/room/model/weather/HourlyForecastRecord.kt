/*
 * Holds hourly weather data as parallel lists, one list per field, where the same position in
 * every list describes the same hour. The hourlyForecastItems getter walks the positions of
 * validTimeLocal and wraps each in a Partial, an inner view that keeps only an index and reads
 * every field from the outer lists on each call. Nothing is copied, so items see a list that is
 * reassigned later. Every list must be at least as long as validTimeLocal before an item's getters
 * are used.
 */
package com.cylara.news.data.room.model.weather

/*
 * Class for hourly weather data
 * Each list holds one value per hour, lists are mapped directly to single item
 * See [HourlyForecastRecordItem]
 */
class HourlyForecastRecord {
    /**
     * Only this list's size decides how many items are built; no other list is checked against it.
     */
    var validTimeLocal: List<String> = ArrayList()
    var dayOfWeek: List<String> = ArrayList()
    var temperature: List<Int> = ArrayList()
    var cloudCover: List<Int> = ArrayList()
    var expirationTimeUtc: List<Long> = ArrayList()
    var iconCode: List<Int> = ArrayList()
    var iconCodeExtend: List<Int> = ArrayList()
    var precipChance: List<Int> = ArrayList()
    var precipType: List<String> = ArrayList()
    var pressureMeanSeaLevel: List<Double> = ArrayList()
    var qpf: List<Double> = ArrayList()
    var qpfSnow: List<Double> = ArrayList()
    var relativeHumidity: List<Int> = ArrayList()
    var temperatureDewPoint: List<Int> = ArrayList()
    var temperatureFeelsLike: List<Int> = ArrayList()
    var temperatureHeatIndex: List<Int> = ArrayList()
    var temperatureWindChill: List<Int> = ArrayList()
    var uvDescription: List<String> = ArrayList()
    var uvIndex: List<Int> = ArrayList()
    var validTimeUtc: List<Long> = ArrayList()
    var visibility: List<Double> = ArrayList()
    var wxPhraseLong: List<String> = ArrayList()
    var wxPhraseShort: List<String> = ArrayList()
    var wxSeverity: List<Int> = ArrayList()
    var dayOrNight: List<String> = ArrayList()
    var windDirection: List<Int> = ArrayList()
    var windDirectionCardinal: List<String> = ArrayList()
    var windGust: List<Int> = ArrayList()
    var windSpeed: List<Int> = ArrayList()

    /*
     * Builds the list of [HourlyForecastRecordItem], one per entry of validTimeLocal
     */
    val hourlyForecastItems: ArrayList<HourlyForecastRecordItem>
            get() {
                // The capacity is the exact item count, so the list does not grow while filling;
                // an empty validTimeLocal gives an empty result.
                val hourlyForecastRecordItems = ArrayList<HourlyForecastRecordItem>(validTimeLocal.size)
                // Example: three entries in validTimeLocal give Partial(0), Partial(1) and
                // Partial(2). Each read of this property builds a new list of new views.
                for (i in validTimeLocal.indices) {
                    hourlyForecastRecordItems.add(Partial(i))
                }
                return hourlyForecastRecordItems
            }

    /*
    * Class which implements the [HourlyForecastRecordItem]
    * */
    inner class Partial(val index: Int) : HourlyForecastRecordItem {
        /**
         * Each getter indexes its own list with the stored index. A list shorter than
         * validTimeLocal throws IndexOutOfBoundsException only when that getter is called, not
         * when the item is built.
         */
        override fun getValidTimeLocal(): String {
            return validTimeLocal[index]
        }

        override fun getDayOfWeek(): String {
            return dayOfWeek[index]
        }

        override fun getTemperature(): Int {
            return temperature[index]
        }

        override fun getCloudCover(): Int {
            return cloudCover[index]
        }

        override fun getIconCode(): Int {
            return iconCode[index]
        }

        override fun getIconCodeExtend(): Int {
            return iconCodeExtend[index]
        }

        override fun getPrecipChance(): Int {
            return precipChance[index]
        }

        override fun getPrecipType(): String {
            return precipType[index]
        }

        override fun getPressureMeanSeaLevel(): Double {
            return pressureMeanSeaLevel[index]
        }

        override fun getQpf(): Double {
            return qpf[index]
        }

        override fun getQpfSnow(): Double {
            return qpfSnow[index]
        }

        override fun getRelativeHumidity(): Int {
            return relativeHumidity[index]
        }

        override fun getTemperatureDewPoint(): Int {
            return temperatureDewPoint[index]
        }

        /**
         * The nullable return type widens an element of a List<Int>, so this getter never returns
         * null.
         */
        override fun getTemperatureFeelsLike(): Int? {
            return temperatureFeelsLike[index]
        }

        override fun getTemperatureHeatIndex(): Int {
            return temperatureHeatIndex[index]
        }

        override fun getTemperatureWindChill(): Int {
            return temperatureWindChill[index]
        }

        override fun getUvDescription(): String {
            return uvDescription[index]
        }

        override fun getUvIndex(): Int {
            return uvIndex[index]
        }

        override fun getValidTimeUtc(): Long {
            return validTimeUtc[index]
        }

        override fun getVisibility(): Double {
            return visibility[index]
        }

        override fun getWxPhraseLong(): String {
            return wxPhraseLong[index]
        }

        override fun getWxPhraseShort(): String {
            return wxPhraseShort[index]
        }

        override fun getWxSeverity(): Int {
            return wxSeverity[index]
        }

        override fun getDayOrNight(): String {
            return dayOrNight[index]
        }

        override fun getWindDirection(): Int {
            return windDirection[index]
        }

        override fun getWindDirectionCardinal(): String {
            return windDirectionCardinal[index]
        }

        /**
         * As with the feels-like temperature, this widens a non-null Int, so the result is never
         * null.
         */
        override fun getWindGust(): Int? {
            return windGust[index]
        }

        /**
         * Item 2 returns windSpeed[2], read from whichever list the outer property holds at the
         * time of the call.
         */
        override fun getWindSpeed(): Int {
            return windSpeed[index]
        }
    }
}
