/*
 * Turns the airing's UTC time strings into Dates on each read; both getters go through parse,
 * which builds a new formatter on every call.
 */
package com.cylara.news.model.tve

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One airing of the station's TV schedule. startTime and endTime come as UTC times like
 * "2024-05-01T18:30Z".
 */
class TvSchedule {
    var startTime: String = ""
    var endTime: String = ""
    var program: Program = Program()

    val startDate: Date?
        get() = parse(startTime)

    val endDate: Date?
        get() = parse(endTime)

    private fun parse(time: String): Date? {
        if (time.isEmpty()) return null
        // H accepts one or two hour digits, and 'Z' is only a literal, so the zone is set to UTC
        // explicitly; empty or unparsable text yields null.
        val format = SimpleDateFormat("yyyy-MM-dd'T'H:mm'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            format.parse(time)
        } catch (e: ParseException) {
            null
        }
    }

    class Program {
        var title: String? = null
        var shortDescription: String? = null
    }
}
