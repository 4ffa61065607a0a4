/*
 * A ConstraintLayout that adds one custom drawable state, night mode enabled, to its own drawable
 * state set. The flag comes from an XML attribute at inflation and can be changed later through
 * setNightModeEnabled, so state-list resources on this view can switch between day and night
 * looks.
 */
package com.cylara.news.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.cylara.news.R

class CurrentConditionsLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var isNightModeEnabled: Boolean = false

    init {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.CurrentConditionsLayout, 0, 0)
        try {
            // Reads index 0 of the CurrentConditionsLayout styleable array and defaults to false
            // when the attribute is absent.
            isNightModeEnabled = ta.getBoolean(0, false)
            refreshDrawableState()
        } finally {
            ta.recycle()
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks the parent for one extra slot, which mergeDrawableStates needs in order to append
        // the night state.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isNightModeEnabled) {
            View.mergeDrawableStates(drawableState, STATE_NIGHT_MODE_ENABLED)
        }
        return drawableState
    }

    fun setNightModeEnabled(enableNightMode: Boolean) {
        // Only a real change refreshes the drawable state, so repeated calls with the same value
        // do no work.
        if (isNightModeEnabled != enableNightMode) {
            isNightModeEnabled = enableNightMode
            refreshDrawableState()
        }
    }

    companion object {

        private val STATE_NIGHT_MODE_ENABLED = intArrayOf(R.attr.state_night_mode_enabled)
    }
}
