/*
 * Holds the player's UI state for a live stream and decides from start and end time strings
 * whether a free live stream is running now. Times are parsed with the pattern "yyyy-MM-dd
 * HH:mm:ss" in the JVM default time zone. isFreeLiveStreamAvail switches that default to UTC
 * around the checks, so the strings are read as UTC, and then restores it. isCustomPlayer combines
 * that window with the authentication and market newscast flags.
 */
package com.cylara.news.newnav.section.topstories

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cylara.news.model.Article
import com.cylara.news.model.LeadMedia
import com.cylara.news.model.NavigationMenuModule
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LiveStreamingVideoViewModel : ViewModel(){
    val isPreRollPlayed: MutableLiveData<Boolean> = MutableLiveData()
    var liveStreamArticle: Article? = null
    var lcbResponse: NavigationMenuModule? = null
    val isCloseButtonClicked: MutableLiveData<Boolean> = MutableLiveData()
    val isFreeLiveStreamFinished: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Returns true only when the parsed start is strictly earlier than now; a null start gives
     * false. Date values are instants, so the UTC Calendar does not change the comparison.
     */
    fun isLiveStreamStarted(startTime: String?): Boolean {
        val startDate = getDate(startTime)
        if (startDate != null) {
            val currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            if (currentDate.time.after(startDate)) {
                return true
            }
        }
        return false
    }

    /**
     * A null end time counts as finished and returns true.
     */
    fun isLiveStreamFinished(endTime: String?): Boolean {
        val endDate = getDate(endTime)
        if (endDate != null) {
            val currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            return endDate.before(currentDate.time)
        }
        return true
    }

    // Falls back to the current time when the value can't be parsed
    fun getDate(value: String?): Date? {
        // A null value returns null. An unparseable value returns roughly the current time.
        value?: return null
        var aDate = Date()
        try {
            // SimpleDateFormat takes the default time zone when it is created. Under
            // isFreeLiveStreamAvail, "2020-01-01 14:00:00" is therefore read as 14:00 UTC.
            aDate =
                SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.US
                ).parse(value)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return aDate
    }
    fun isFreeLiveStreamAvail(
        startTime: String?,
        endTime: String?,
        isInLiveContextBar: Boolean
    ): Boolean {

        // Returns early, before the process-wide time zone is touched.
        if (!isInLiveContextBar) return false
        val tz = java.util.TimeZone.getDefault()
        val tzId = tz.id
        // TimeZone.setDefault is process-wide, so other threads also see UTC until the restore
        // below.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val isFreeLiveStreamAvail = isLiveStreamStarted(startTime) && !isLiveStreamFinished(endTime)
        TimeZone.setDefault(TimeZone.getTimeZone(tzId))
        return isFreeLiveStreamAvail
    }
    fun isCustomPlayer(
        tveAuthenticated: Boolean,
        leadMedia: LeadMedia
    ): Boolean {
        // The custom player is used only for unauthenticated viewers of a market newscast while
        // its free window is open.
        return !tveAuthenticated
                && leadMedia.isMarketNewsCast && isFreeLiveStreamAvail(
            leadMedia.startTime,
            leadMedia.endTime,
            leadMedia.isInLiveContextBar
        )
    }
}
