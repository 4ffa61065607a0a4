package com.cylara.news.data.room.model.weather

/**
 * Maps weather service icon codes (0-47) to the legacy codes the condition icons are named by.
 * The codes are the same set, but the icon must follow the day part the app shows: a night code
 * seen by day becomes its day twin and the other way round.
 */
object WeatherIconMapper {

    // Legacy "not available" icon
    private const val NOT_AVAILABLE = 44

    // Day code to night code: mostly cloudy, partly cloudy, clear, fair, scattered showers,
    // scattered snow showers, scattered thunderstorms.
    private val DAY_TO_NIGHT = mapOf(28 to 27, 30 to 29, 32 to 31, 34 to 33, 39 to 45, 41 to 46, 38 to 47)
    /**
     * Built from DAY_TO_NIGHT so the two directions always match; each night code maps back to
     * exactly one day code.
     */
    private val NIGHT_TO_DAY = DAY_TO_NIGHT.entries.associate { (day, night) -> night to day }

    /**
     * A missing or unknown code gives "44". With DayOrNight.UNKNOWN the code is kept as it is.
     */
    fun getLegacyIconCode(iconCode: Int?, dayOrNight: DayOrNight): String {
        // Codes outside 0-47 are not in the service's set, so they get the not-available icon as
        // well.
        if (iconCode == null || iconCode < 0 || iconCode > 47) {
            return NOT_AVAILABLE.toString()
        }
        val legacyCode = when (dayOrNight) {
            // A code with no twin stays as it is. Example: DAY with 27 gives "28", and DAY with 28
            // stays "28".
            DayOrNight.DAY -> NIGHT_TO_DAY[iconCode] ?: iconCode
            DayOrNight.NIGHT -> DAY_TO_NIGHT[iconCode] ?: iconCode
            DayOrNight.UNKNOWN -> iconCode
        }
        return legacyCode.toString()
    }
}
