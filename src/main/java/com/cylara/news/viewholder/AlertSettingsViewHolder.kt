/*
 * Binds the alert-settings row, whose tap opens the weather alert screen through
 * ManageLocationActivity. The tap does nothing when the view's context is not that activity.
 */
package com.cylara.news.viewholder

import android.view.View
import com.cylara.news.activity.ManageLocationActivity
import com.cylara.news.databinding.AlertSettingsBinding
import com.cylara.news.view.NbcRecyclerView

class AlertSettingsViewHolder(binding: AlertSettingsBinding) :
    NbcRecyclerView.ViewHolder(binding), View.OnClickListener {

    init {
        binding.alertSettings.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val context = v.context
        if (context is ManageLocationActivity) {
            context.showWeatherAlertFragment()
        }
    }
}
