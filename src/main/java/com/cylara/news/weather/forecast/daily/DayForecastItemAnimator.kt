package com.cylara.news.weather.forecast.daily

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Item animator of the daily forecast. Opening or closing a day's detail row rebinds the rows
 * around it only to swap their expand icons, so change animations are off and those rows do not
 * cross-fade; the detail row itself slides in and out with the add and remove animations.
 */
class DayForecastItemAnimator : DefaultItemAnimator() {

    init {
        // Rows rebound only for their icon change in place, without a fade.
        supportsChangeAnimations = false
        // Add, remove and move all take 200 ms, so the detail row's slide and the rows moving
        // below it end together.
        addDuration = ANIMATION_DURATION
        removeDuration = ANIMATION_DURATION
        moveDuration = ANIMATION_DURATION
    }

    companion object {
        private const val ANIMATION_DURATION = 200L
    }
}
