package com.cylara.news.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeUtils {

    /**
     * Local date-time as the weather data writes it, e.g. "2020-05-01T06:05:12-0400"; only the
     * part before the UTC offset is read.
     */
    private const val LOCAL_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    /**
     * Length of "2020-05-01T06:05:12"; shorter input is rejected before parsing.
     */
    private const val LOCAL_DATE_TIME_LENGTH = 19
    private const val FORECAST_DATE_FORMAT = "M/d"

    /**
     * Formats epoch milliseconds in the device time zone.
     */
    @JvmStatic
    fun getTime(timeInMillis: Long, format: String): String =
        SimpleDateFormat(format, Locale.getDefault()).format(Date(timeInMillis))

    @JvmStatic
    fun getCurrentTime(format: String): String = getTime(System.currentTimeMillis(), format)

    /**
     * Re-formats a local date-time keeping its own wall-clock time, e.g.
     * "2020-05-01T06:05:12-0400" with "h:mm a" gives "6:05 AM". Null or unreadable input gives
     * null.
     */
    @JvmStatic
    fun getFormattedTime(localDateTime: String?, format: String): String? {
        val date = parseLocalDateTime(localDateTime) ?: return null
        return SimpleDateFormat(format, Locale.getDefault()).apply {
            // UTC on both the parse and the format side, so the wall-clock time comes out
            // unchanged whatever the device zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)
    }

    /**
     * Month and day of a local date-time, e.g. "2020-05-01T07:00:00-0400" gives "5/1"; null or
     * unreadable input gives "".
     */
    @JvmStatic
    fun getForecastDateString(localDateTime: String?): String =
        getFormattedTime(localDateTime, FORECAST_DATE_FORMAT).orEmpty()

    private fun parseLocalDateTime(localDateTime: String?): Date? {
        if (localDateTime == null || localDateTime.length < LOCAL_DATE_TIME_LENGTH) return null
        return try {
            // Locale.US keeps the digits and fields readable whatever the device language.
            SimpleDateFormat(LOCAL_DATE_TIME_FORMAT, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                // Strict, so an out-of-range field such as month 13 fails instead of rolling over.
                isLenient = false
            }.parse(localDateTime.substring(0, LOCAL_DATE_TIME_LENGTH))
        } catch (e: ParseException) {
            null
        }
    }
}
