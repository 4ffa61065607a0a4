/*
 * Builds the request for one station's TV schedule and picks out the program airing now. The
 * selected call sign is kept both in app settings and in callSignLiveData. refreshTvSchedules
 * reads that LiveData value and maps it to a station id through the companion table. It adds that
 * id, plus a UTC window from now to one day ahead, to the manifest's schedule endpoint and hands
 * the URL to LiveTvRepository. getCurrentProgram then checks the returned schedules against the
 * device clock.
 */
package com.cylara.news.tve.schedule

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cylara.news.data.Resource
import com.cylara.news.data.repository.LiveTvRepository
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.tve.TvSchedule
import com.cylara.news.other.UrlHelper
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.NbcAndroidViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TveScheduleViewModel(application: Application): NbcAndroidViewModel(application) {
    /**
     * Formats the window bounds for the request; init switches it to UTC, so the formatted hours
     * are UTC hours.
     */
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd'T'H:mm'Z'", Locale.US)
    private val appSettings = AppSettings(application)
    private val manifest = ManifestUtils.getInstance().manifest
    /**
     * Holds the selected call sign; getGraceNoteApiUrl reads it synchronously, so each URL uses
     * whatever value was set last.
     */
    val callSignLiveData = MutableLiveData<String>()

    var showFullSchedule = false

    init {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Seeds the LiveData from the stored call sign; this also writes the same value back to
        // settings.
        setCallSign(appSettings.tveCallSign)
    }

    companion object {
        /**
         * Maps upper-case call signs to station ids; several call signs can share one id.
         */
        private val GRACE_NOTE_STATION_IDS = HashMap<String, String>()

        init {
            GRACE_NOTE_STATION_IDS["LML"] = "20459"
            GRACE_NOTE_STATION_IDS["COZI"] = "78851"
            GRACE_NOTE_STATION_IDS["KNTV"] = "21785"
            GRACE_NOTE_STATION_IDS["WBTS"] = "91446"
            GRACE_NOTE_STATION_IDS["WMAQ"] = "20452"
            GRACE_NOTE_STATION_IDS["WVIT"] = "21217"
            GRACE_NOTE_STATION_IDS["KXAS"] = "19627"
            GRACE_NOTE_STATION_IDS["KNBC"] = "19568"
            GRACE_NOTE_STATION_IDS["WTVJ"] = "21219"
            GRACE_NOTE_STATION_IDS["WNBC"] = "20459"
            GRACE_NOTE_STATION_IDS["WCAU"] = "19613"
            GRACE_NOTE_STATION_IDS["KNSD"] = "21213"
            GRACE_NOTE_STATION_IDS["WRC"] = "19578"
            GRACE_NOTE_STATION_IDS["NECN"] = "66278"
            GRACE_NOTE_STATION_IDS["KUAN"] = "107246"
            GRACE_NOTE_STATION_IDS["ONSD"] = "107246"
            GRACE_NOTE_STATION_IDS["WTMO"] = "78613"
            GRACE_NOTE_STATION_IDS["KXTX"] = "20773"
            GRACE_NOTE_STATION_IDS["KTLM"] = "35771"
            GRACE_NOTE_STATION_IDS["WZDC"] = "76363"
            GRACE_NOTE_STATION_IDS["WNJU"] = "54437"
            GRACE_NOTE_STATION_IDS["KSTS"] = "30460"
            GRACE_NOTE_STATION_IDS["KTDO"] = "42935"
            GRACE_NOTE_STATION_IDS["WRMD"] = "11247"
            GRACE_NOTE_STATION_IDS["WSCV"] = "79548"
            GRACE_NOTE_STATION_IDS["KVEA"] = "42678"
            GRACE_NOTE_STATION_IDS["KVDA"] = "35150"
            GRACE_NOTE_STATION_IDS["WWSI"] = "32578"
            GRACE_NOTE_STATION_IDS["KTAZ"] = "63057"
            GRACE_NOTE_STATION_IDS["WNEU"] = "34012"
            GRACE_NOTE_STATION_IDS["WSNS"] = "24521"
            GRACE_NOTE_STATION_IDS["KDEN"] = "54424"
            GRACE_NOTE_STATION_IDS["KTMD"] = "35517"
            GRACE_NOTE_STATION_IDS["KBLR"] = "42854"
            GRACE_NOTE_STATION_IDS["WKAQ"] = "43328"
            GRACE_NOTE_STATION_IDS["KCSO"] = "73759"
            GRACE_NOTE_STATION_IDS["KULX"] = "26805"
            GRACE_NOTE_STATION_IDS["KNSO"] = "61403"
        }

        fun getGraceNoteStationId(callSignsKey: String?): String {
            // Upper-cases with the default locale so lookups ignore case, e.g. "kntv" finds the
            // "KNTV" entry; a null call sign stays null and matches no entry.
            val key = callSignsKey?.toUpperCase(Locale.getDefault())
            return GRACE_NOTE_STATION_IDS[key].toNonNull()
        }
    }

    /**
     * Start of the query window, the current instant in UTC.
     */
    private fun getFromTime(): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        return dateFormat.format(calendar.time)
    }

    /**
     * End of the window, one calendar day after now, so a request made at 9:05 UTC covers up to
     * 9:05 UTC the next day.
     */
    private fun getToTime(): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.add(Calendar.DATE, 1)
        return dateFormat.format(calendar.time)
    }

    /**
     * The URL is built at call time, so every refresh picks up the current call sign and a fresh
     * time window.
     */
    fun refreshTvSchedules(): LiveData<Resource<Array<TvSchedule>>> = LiveTvRepository.getTvSchedules(getGraceNoteApiUrl())

    private fun getGraceNoteApiUrl(): String {
        val graceNoteStationId = getGraceNoteStationId(callSignLiveData.value)
        // Passes the station id, start time and end time to UrlHelper in that order.
        return UrlHelper.addParams(manifest.tve.graceNoteApi, graceNoteStationId, getFromTime(), getToTime())
    }

    fun setCallSign(callSign: String?) {
        // The call sign is always persisted, but the LiveData is set only when the value differs,
        // so observers are not notified again for the same call sign; assigning a LiveData value
        // this way must happen on the main thread.
        appSettings.tveCallSign = callSign
        if (callSignLiveData.value != callSign) {
            callSignLiveData.value = callSign
        }
    }

    fun isLiveTvEnabled() = manifest.tve.isTVLiveEnable

    /**
     * Returns the first schedule, in array order, whose start and end strictly bracket the current
     * time; a program starting or ending at exactly this millisecond is not matched, and an empty
     * array gives null.
     */
    fun getCurrentProgram(tvSchedules: Array<TvSchedule>): TvSchedule? {
        val currentTimeMillis = System.currentTimeMillis()
        for (schedule in tvSchedules) {
            // Every schedule reached must have both dates, since the !! operators throw on null.
            val startDate = schedule.startDate!!
            if (currentTimeMillis > startDate.time && currentTimeMillis < schedule.endDate!!.time) {
                return schedule
            }
        }
        return null
    }
}
