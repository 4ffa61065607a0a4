/*
 * Flattens an array of TvSchedule entries into one RecyclerView list that mixes schedule rows, day
 * separator rows, a view-all row and an ad row. setSourceItems stores the entries, trims them to
 * four in condensed mode, rebuilds dataIndices and refreshes the list. Item count, view type and
 * binding then all read dataIndices. The ad holder reports refreshes to onAdRefresh, which re-lays
 * out the attached RecyclerView, and removeAd drops the ad row without rebuilding the list.
 */
package com.cylara.news.tve.schedule

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.R
import com.cylara.news.model.tve.TvSchedule

import java.util.ArrayList
import java.util.Calendar

class TveScheduleAdapter(
    val context: Context,
    private val showFullSchedule: Boolean,
    private var showUnAuthenticatedAd: Boolean = false
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), UnAuthStreamAdViewHolder.OnAdRefreshListener {
    companion object {
        private const val VIEW_TYPE_TV_SCHEDULE = 100
        private const val VIEW_TYPE_DAY_SEPARATOR = 101
        private const val VIEW_FULL_SCHEDULE = 102
        private const val VIEW_UNAUTHENTICATED_STREAM_AD = 103
    }

    /**
     * Null until setSourceItems runs; in condensed mode it holds at most four entries.
     */
    private var tvSchedules : Array<TvSchedule>? = null
    /**
     * One entry per visible row, in display order; position indexes tvSchedules for schedule and
     * separator rows, while the negative positions of ad rows are never looked up.
     */
    private val dataIndices = ArrayList<DataIndex>()
    /**
     * Set in onAttachedToRecyclerView; an ad refresh before attachment would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView

    override fun onAdRefresh() {
        recyclerView.requestLayout()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_TV_SCHEDULE -> {
                TveScheduleItemViewHolder(DataBindingUtil.inflate(inflater, R.layout.tv_schedule_item, parent, false))
            }

            VIEW_TYPE_DAY_SEPARATOR -> {
                TveScheduleItemViewHolder(DataBindingUtil.inflate(inflater, R.layout.tv_schedule_day_separator, parent, false))
            }

            VIEW_UNAUTHENTICATED_STREAM_AD -> {
                // The ad holder receives showFullSchedule and calls back into onAdRefresh so the
                // list can be re-laid out.
                UnAuthStreamAdViewHolder(inflater.inflate(R.layout.viewholder_tve_unauth_ad, parent, false), showFullSchedule).also {
                    it.setOnAdRefreshListener(this)
                }
            }

            else -> {
                // VIEW_FULL_SCHEDULE reaches this branch, as would any unknown type.
                TveScheduleViewAllViewHolder(inflater.inflate(R.layout.tv_schedule_view_all, parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val index = dataIndices[position]
        // A separator binds the same entry as the schedule row that follows it, through the
        // separator layout; view-all and ad rows need no binding here.
        if (index.type == VIEW_TYPE_TV_SCHEDULE || index.type == VIEW_TYPE_DAY_SEPARATOR) {
            val schedulePos = index.position
            val tvSchedule = tvSchedules!![schedulePos]
            (holder as TveScheduleItemViewHolder).bind(schedulePos, tvSchedule)
        }
    }

    fun setSourceItems(tvSchedules: Array<TvSchedule>) {
        this.tvSchedules = if (!showFullSchedule) {
            // With 10 entries condensed mode keeps indices 0 to 3; with 2 entries it keeps both.
            tvSchedules.copyOfRange(0, Math.min(4, tvSchedules.size))
        }
        else {
            tvSchedules
        }
        updateDataIndices()
        notifyDataSetChanged()
    }

    fun removeAd() {
        var removePosition = 0
        var removeAd = false
        // At most one ad row is ever built, because full and condensed modes place it in exclusive
        // branches. A later setSourceItems rebuilds the list and adds it again while
        // showUnAuthenticatedAd is true.
        for (i in dataIndices.indices) {
            if (dataIndices[i].type == VIEW_UNAUTHENTICATED_STREAM_AD) {
                removeAd = true
                removePosition = i
            }
        }
        if (removeAd) {
            dataIndices.removeAt(removePosition)
            notifyItemRemoved(removePosition)
        }
    }

    fun getAdPosition(): Int {
        for (i in dataIndices.indices) {
            if (dataIndices[i].type == VIEW_UNAUTHENTICATED_STREAM_AD) {
                return i
            }
        }
        // Returned once removeAd has dropped the row, or when no ad was built.
        return RecyclerView.NO_POSITION
    }

    override fun getItemCount(): Int {
        return dataIndices.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataIndices[position].type
    }

    private fun updateDataIndices() {
        dataIndices.clear()
        tvSchedules?.let { schedules ->
            if (schedules.isNotEmpty()) {
                var currentDate: Calendar? = null
                for (i in schedules.indices) {
                    val calendar = Calendar.getInstance().apply {
                        // Each entry needs a non-null startDate, or this throws.
                        time = schedules[i].startDate!!
                    }
                    // Reset to day
                    resetTime(calendar)
                    // Add the day separator if the current date does not match the previous date
                    if (isDifferentDate(calendar, currentDate)) {
                        // Example: entries at Mon 9pm, Mon 11pm and Tue 1am yield separator 0,
                        // item 0, item 1, separator 2, item 2.
                        dataIndices.add(DataIndex(VIEW_TYPE_DAY_SEPARATOR, i))
                    }
                    // If the app is not authenticated, we will show a non-interactive ad after the 4th item of the schedule
                    // if i == 4 and we're showing the full schedule and we should show the ad, add it to the adapter
                    if (i == 4 && showUnAuthenticatedAd && showFullSchedule) {
                        dataIndices.add(DataIndex(VIEW_UNAUTHENTICATED_STREAM_AD, -1))
                    }
                    // Every schedule item is added to the adapter
                    dataIndices.add(DataIndex(VIEW_TYPE_TV_SCHEDULE, i))
                    // The next entry compares its day against this one, so only a later day opens
                    // a new separator.
                    currentDate = calendar
                }
            }
        }
        // If we're in the condensed mode we'll have the view-all item and the non-interactive ad at the end
        if (!showFullSchedule) {
            // Added even when tvSchedules is null or empty, so condensed mode always shows at
            // least the view-all row.
            dataIndices.add(DataIndex(VIEW_FULL_SCHEDULE, -1))
            if (showUnAuthenticatedAd) {
                dataIndices.add(DataIndex(VIEW_UNAUTHENTICATED_STREAM_AD, -2))
            }
        }
    }

    private fun resetTime(calendar: Calendar) {
        // Truncates to the start of the day in the default time zone so entries from the same day
        // compare equal; HOUR_OF_DAY is set last and overrides the 12-hour field.
        calendar[Calendar.HOUR] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.HOUR_OF_DAY] = 0
    }

    private fun isDifferentDate(currentDate: Calendar, previousDate: Calendar?): Boolean {
        // An entry whose day is earlier than the previous one adds no separator, so entries are
        // expected in ascending start order.
        return previousDate == null || currentDate.after(previousDate)
    }

    private class DataIndex(val type: Int, val position: Int)
}
