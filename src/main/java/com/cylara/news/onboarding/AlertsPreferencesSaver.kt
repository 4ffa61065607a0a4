package com.cylara.news.onboarding

import android.os.Handler
import android.view.View

/**
 * Applies the alert choices made during onboarding (push topics and weather-alert types), then
 * tells the view model on the main thread, where the home screen may launch.
 */
class AlertsPreferencesSaver(private val viewModel: OnboardingViewModel, private val handler: Handler) : Runnable {

    override fun run() {
        // The toggles' view is not read when a choice is applied.
        val view = View(viewModel.getApplication())
        // Iterates over a copy, so the map may change while the choices are applied.
        for ((tagItemViewModel, isChecked) in HashMap(viewModel.changedAlertsMap)) {
            tagItemViewModel.onCheckedChanged(view, isChecked)
        }
        handler.post {
            // Stops if onboarding was abandoned in the meantime.
            if (viewModel.cancelThreads) return@post

            viewModel.isAlertsPreferencesSaved = true
            // Re-runs the launch check with the state the other steps already reached.
            viewModel.setNavigationMenuLoaded(viewModel.isNavigationMenuLoaded)
        }
    }
}
