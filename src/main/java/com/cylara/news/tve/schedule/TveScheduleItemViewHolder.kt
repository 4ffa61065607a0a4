package com.cylara.news.tve.schedule

import android.app.Application

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.BR
import com.cylara.news.model.tve.TvSchedule

/**
 * Binds one schedule entry to either the show row or the day separator row; both layouts take the
 * same TveScheduleItemViewModel as their viewModel variable.
 */
class TveScheduleItemViewHolder(private val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Created once per holder and reused for every bind, so each bind has to set all of its data
     * again.
     */
    private val viewModel = TveScheduleItemViewModel(binding.root.context.applicationContext as Application)

    /**
     * The position is the index in the schedule array, so index 0, the show airing now, reads as
     * on now.
     */
    fun bind(position: Int, tvSchedule: TvSchedule) {
        viewModel.setData(tvSchedule, position)
        binding.setVariable(BR.viewModel, viewModel)
        // Applies the bindings now rather than on the next frame, so a recycled row never shows
        // the previous entry.
        binding.executePendingBindings()
    }
}
