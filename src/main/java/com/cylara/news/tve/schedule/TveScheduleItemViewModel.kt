/*
 * Supplies the display strings and the lock icon visibility for one schedule row. setData must run
 * before any getter, because tvSchedule is lateinit. The getters parse the entry's UTC start time
 * string and reformat it with the default locale and time zone. The row at position 0 shows the
 * on-now label instead of a time.
 */
package com.cylara.news.tve.schedule

import android.app.Application
import android.view.View

import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.model.tve.TvSchedule
import com.cylara.news.other.CPCHelper
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.NbcAndroidViewModel

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class TveScheduleItemViewModel(application: Application) : NbcAndroidViewModel(application) {

    private val scheduleTimeFormatter: SimpleDateFormat by lazy { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    private val scheduleDayFormatter: SimpleDateFormat by lazy { SimpleDateFormat("EEE, MMM d", Locale.getDefault()) }
    /**
     * Parses start times as UTC with a literal Z; the day and time formatters then render the
     * result in the default time zone.
     */
    private var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'H:mm'Z'", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private lateinit var tvSchedule: TvSchedule
    private var position: Int = 0

    fun setData(tvSchedule: TvSchedule, position: Int) {
        this.tvSchedule = tvSchedule
        this.position = position
    }

    fun getFormattedTime(): String {
        return if (position != 0) {
            scheduleTimeFormatter.format(dateFormat.parse(tvSchedule.startTime)!!)
        }
        else {
            getApplication<NbcNews>().getString(R.string.on_now)
        }
    }

    fun getTitle() : String? {
        return tvSchedule.program.title
    }

    fun getFormattedDate(): String {
        // Periods inside the locale's abbreviated day or month names are removed.
        return scheduleDayFormatter.format(dateFormat.parse(tvSchedule.startTime)!!).replace(".", "")
    }

    fun getShowLockIcon(): Int {
        // No lock icon while CPCHelper has a selectedMvpd. GONE frees the icon's space, while the
        // INVISIBLE results below keep the row aligned.
        if (CPCHelper.instance.selectedMvpd != null) return View.GONE
        val title = getTitle() ?: ""
        val noLockStrings = ManifestUtils.getInstance().manifest.tve.tvScheduleNoLockStrings
        if (title.isEmpty() || noLockStrings.isEmpty()) return View.INVISIBLE
        // Case-insensitive substring match; empty entries are skipped so they cannot match every
        // title.
        noLockStrings.forEach { noLockString ->
            if (noLockString.isNotEmpty() && title.contains(noLockString, true)) {
                return View.INVISIBLE
            }
        }
        return View.VISIBLE
    }
}
