/*
 * Shows a list of daily weather forecasts: one header row, then one row per day. On tablets, a
 * single day can expand into a detail row placed directly below it. setData rebuilds dataIndices,
 * which maps each adapter position to a view type and a day index; getItemViewType, onCreateHolder
 * and every view holder read positions through it. On tablets, clicks on day rows edit dataIndices
 * directly, inserting or removing a detail entry and notifying the affected ranges. On phones,
 * clicks only pass the day index to the registered listener. Until setData runs, dataIndices is
 * empty and the item count is zero, so the lateinit dailyForecast is not read.
 */
package com.cylara.news.weather.forecast.daily

import android.app.Application
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayState
import com.cylara.news.data.room.model.weather.Day
import com.cylara.news.databinding.DayForecastTabViewBinding
import com.cylara.news.databinding.WeatherDailyForecastLayoutBinding
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NbcRecyclerView

/**
 * Adapter for Daily forecast, where each day forecast item provides an expand
 * button to expand the details of the forecast
 */
class DayForecastAdapter : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    private var onItemClickListener: NbcRecyclerView.Adapter.OnItemClickListener? = null
    /**
     * Set only by setData. Every holder's updateContent reads it through the articleIndex stored
     * in dataIndices.
     */
    private lateinit var dailyForecast: List<Day>
    /**
     * One entry per adapter position: the header first, then day rows in order, plus at most one
     * detail entry after a day row, added by tablet clicks. Entries are plain class instances, so
     * indexOf and remove match them by identity.
     */
    private val dataIndices = ArrayList<DataIndex>()

    /**
     * Update adapter with the Daily forecast data
     */
    fun setData(dailyForecast: List<Day>) {
        this.dailyForecast = dailyForecast
        // Rebuilding drops any expanded detail entry, so each new data set starts collapsed.
        updateDataIndices()
    }

    /**
     * Update the data indices to hold the position of the elements
     */
    private fun updateDataIndices() {
        dataIndices.clear()
        // The header always takes position 0, so day rows start at position 1; for example, three
        // days give header, day 0, day 1, day 2.
        dataIndices.add(DataIndex(-1, -1, VIEW_TYPE_HEADER))
        dailyForecast.indices.forEach { articleIndex ->
            dataIndices.add(DataIndex(-1, articleIndex, VIEW_TYPE_DAY_FORECAST))
        }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: NbcRecyclerView.Adapter.OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val viewHolder: NbcRecyclerView.ViewHolder
        when (viewType) {
            VIEW_TYPE_DAY_FORECAST -> {
                val dataBinding = DataBindingUtil.inflate<WeatherDailyForecastLayoutBinding>(layoutInflater, R.layout.weather_daily_forecast_layout, parent, false)
                viewHolder = WeatherDailyForecastViewHolder(dataBinding)
            }
            VIEW_TYPE_DAY_FORECAST_DETAIL -> {
                val dataBinding = DataBindingUtil.inflate<DayForecastTabViewBinding>(layoutInflater, R.layout.day_forecast_tab_view, parent, false)
                viewHolder = WeatherDailyForecastDetailViewHolder(dataBinding)
            }
            else -> {
                val view: View = layoutInflater.inflate(R.layout.group_header, parent, false)
                viewHolder = GroupHeaderViewHolder(view)
            }
        }
        return viewHolder

    }

    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        viewHolder.updateContent(position)
    }

    override fun getItemCount(): Int {
        return dataIndices.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataIndices[position].itemViewType
    }

    /**
     * Returns true if the  details view is expanded for the dailyForecast at the given  position
     */
    private fun isDailyForecastExpanded(position: Int): Boolean {
        // True when the entry right after position is a detail row. getOrNull gives null past the
        // end, so the last position reports false instead of throwing.
        return dataIndices.getOrNull(position + 1)?.itemViewType == VIEW_TYPE_DAY_FORECAST_DETAIL
    }

    /**
     * Returns the index of the expanded day forecast
     */
    private fun getDailyForecastExpandedIndex(): Int {
        // A linear scan is enough because onClick removes an open detail before inserting a new
        // one, so the first match is the only one.
        for (i in 0 until dataIndices.size) {
            if (dataIndices[i].itemViewType == VIEW_TYPE_DAY_FORECAST_DETAIL) {
                return i
            }
        }
        return -1
    }

    /**
     * Returns the last index of the daily forecast
     */
    private fun getDailyForecastSize(): Int {
        // Walks backward from the end; once previous() returns the last day row, nextIndex()
        // equals that row's position. Header plus days 0 to 2 gives 3; with a detail after day 1
        // it gives 4. Returns -1 when no day row exists. The result is passed as the item count in
        // the range notifications below.
        return dataIndices.listIterator(dataIndices.size).run {
            while (hasPrevious()) {
                if (previous().itemViewType == VIEW_TYPE_DAY_FORECAST) {
                    return nextIndex()
                }
            }
            -1
        }
    }

    /**
     * ViewHolder header group
     */
    inner class GroupHeaderViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var headlineTextView: TextView = itemView.findViewById(R.id.title)

        /**
         * Sets the background, padding, typeface and click listeners of the header
         */
        init {
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            // 14 on phones and 21 otherwise, converted to pixels by DeviceInfo.getValuesInPixel
            // before use.
            val horizontalPadding = if (DeviceInfo.isDeviceAPhone(context)) 14 else 21
            val verticalPadding = if (DeviceInfo.isDeviceAPhone(context)) 14 else 21
            headlineTextView.setPaddingRelative(DeviceInfo.getValuesInPixel(horizontalPadding),
                    DeviceInfo.getValuesInPixel(verticalPadding),
                    DeviceInfo.getValuesInPixel(horizontalPadding),
                    DeviceInfo.getValuesInPixel(verticalPadding))
            headlineTextView.setCompoundDrawables(null, null, null, null)
            headlineTextView.typeface = Typeface.create(context.getString(R.string.roboto_medium), Typeface.NORMAL)
            // Both the title and the whole row take clicks, so a tap anywhere on the header
            // reaches onClick.
            headlineTextView.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun updateContent(position: Int) {
            // The format argument is one less than the number of days; eight days give 7. With
            // exactly one day, the inflated title text is left as it is.
            val size = dailyForecast.size - 1
            if (size != 0) {
                val shortSheetString = context.getString(R.string.seven_days_forecast, size).toUpperCase()
                headlineTextView.text = shortSheetString
            }
        }

        override fun onClick(v: View) {
            // Header clicks reach the listener only on phones, always with index 0.
            if (DeviceInfo.isDeviceAPhone(context)) {
                onItemClickListener?.onItemClick(0)
            }
        }
    }

    /**
     * ViewHolder for a Daily forecast row
     */
    private inner class WeatherDailyForecastViewHolder constructor(private val binding: WeatherDailyForecastLayoutBinding)
        : NbcRecyclerView.ViewHolder(binding), View.OnClickListener {
        /**
         * Each holder owns one view model and reuses it on every rebind by calling setDay with the
         * newly bound day.
         */
        private val viewModel = DayForecastDetailViewModel(context.applicationContext as Application)
        /**
         * Kept so onClick can find this row's current position, which shifts when detail rows are
         * inserted or removed above it.
         */
        private var mDataIndex: DataIndex? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun updateContent(position: Int) {
            mDataIndex = dataIndices[position]
            val dailyForecastIndex = mDataIndex!!.articleIndex
            viewModel.setDay(dailyForecast[dailyForecastIndex])
            binding.viewModel = viewModel

            if (DeviceInfo.isDeviceAPhone(context)) {
                // Phone rows alternate by day index: even days use the row color, odd days white.
                val color = if (dailyForecastIndex % 2 == 0) R.color.seven_day_forecast_row_color else R.color.white
                itemView.setBackgroundColor(ContextCompat.getColor(context, color))
            } else {
                // On tablets, the button shows the minus icon while this row's detail is open and
                // the add icon otherwise. expandButton is nullable in the binding, so a layout
                // without it is skipped.
                binding.expandButton?.setImageResource(if (isDailyForecastExpanded(dataIndices.indexOf(mDataIndex!!))) R.drawable.day_forecast_minus else R.drawable.add_location)
            }
        }

        override fun onClick(v: View) {
            if (DeviceInfo.isDeviceATablet(context)) {
                // The position is looked up again by identity, because inserts or removals since
                // binding may have moved this row.
                var index = dataIndices.indexOf(mDataIndex)
                if (isDailyForecastExpanded(index)) {
                    // Collapse: removes the detail right below this row, notifies the ranges, and
                    // passes the listener a string resource value instead of an index.
                    dataIndices.remove(dataIndices[index + 1])
                    notifyItemRangeChanged(index, getDailyForecastSize())
                    notifyItemRangeRemoved(index + 1, 1)
                    onItemClickListener?.onItemClick(context.getString(R.string.type_custom_weather_seven_day))
                } else {
                    // Expand: only one detail may be open at a time, so any existing one is
                    // removed first.
                    val expandDetail = getDailyForecastExpandedIndex()
                    if (expandDetail != -1) {
                        dataIndices.removeAt(expandDetail)
                        notifyItemRangeChanged(expandDetail - 1, getDailyForecastSize())
                        notifyItemRangeRemoved(expandDetail, 1)
                        // If the old detail sat above this row, removing it moves this row up by
                        // one. With header, day 0, day 1, detail, day 2, clicking day 2 at 4
                        // removes the detail at 3, and index becomes 3.
                        if (index > expandDetail) {
                            index--
                        }
                    }
                    val indexItem = dataIndices[index]
                    index++
                    dataIndices.add(index, DataIndex(indexItem.moduleIndex, indexItem.articleIndex, VIEW_TYPE_DAY_FORECAST_DETAIL))
                    notifyItemRangeChanged(index - 1, getDailyForecastSize())
                    notifyItemRangeInserted(index, 1)
                }
            } else {
                // On phones no detail row is inserted; the day index goes to the listener instead.
                val dailyForecastIndex = mDataIndex!!.articleIndex
                onItemClickListener?.onItemClick(dailyForecastIndex)
            }

            // Tracked on every click, whatever the device or expand state.
            AnalyticsManager.getInstance().trackOverlayAsState(OverlayState("7 Day Forecast Daily Detail"))
        }
    }

    /**
     * ViewHolder for a Daily forecast detail row
     */
    private inner class WeatherDailyForecastDetailViewHolder constructor(private val dataBinding: DayForecastTabViewBinding) : NbcRecyclerView.ViewHolder(dataBinding) {

        private val viewModel = DayForecastDetailViewModel(context.applicationContext as Application)

        override fun updateContent(dataIndex: Int) {
            // Takes the day from the entry just above, since a detail entry is always inserted
            // directly after its day row.
            val dailyForecastIndex = dataIndices[dataIndex - 1].articleIndex
            viewModel.setDay(dailyForecast[dailyForecastIndex])
            dataBinding.viewModel = viewModel
            // Each chart gets a value and two labels. Wind uses the cardinal direction as its
            // second label, where the other two use the percentage string.
            dataBinding.percipPieChart.setValue(viewModel.getPrecipitationChance(), getString(R.string.percentage), getString(R.string.precip))
            dataBinding.humidityPieChart.setValue(viewModel.getRelativeHumidity(), getString(R.string.percentage), getString(R.string.humidity))
            dataBinding.windPieChart.setValue(viewModel.getWindSpeed(), viewModel.getWindDirectionCardinal(), getString(R.string.wind))
        }

    }

    /**
     * moduleIndex is -1 for every entry built in this adapter; detail entries copy it from their
     * day row.
     */
    private inner class DataIndex constructor(internal var moduleIndex: Int, internal var articleIndex: Int, internal
    var itemViewType: Int)


    companion object {

        /**
         * Distinct view-type values, returned by getItemViewType and matched in onCreateHolder.
         */
        private const val VIEW_TYPE_HEADER = 0x12d
        private const val VIEW_TYPE_DAY_FORECAST = 0x12e
        private const val VIEW_TYPE_DAY_FORECAST_DETAIL = 0x12f
    }

}
