/*
 * Slides the weather header's location title toward the selected location and keeps the previous
 * and next buttons in step with it. A button click stores a direction and asks the view model to
 * switch. animate then slides the old title out across the header width, swaps in the new text,
 * and slides it back in from the other side. The direction is shared state that is set by onClick,
 * read by animate, and reset to none when the slide-in ends.
 */
package com.cylara.news.weather.forecast

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.WeatherLayoutBinding
import com.cylara.news.other.Launcher
import com.cylara.news.other.WeatherLookUpHelper
import com.cylara.news.viewmodel.WeatherOverviewViewModel
import com.cylara.news.weather.WeatherViewModel

class LocationHeaderAnimator(
    val binding: WeatherLayoutBinding,
    val viewModel: WeatherViewModel
) : View.OnClickListener {

    /**
     * These are multipliers for the header width: next moves the old title left and brings the new
     * one in from the right, and previous does the reverse.
     */
    companion object {
        const val DIRECTION_PREVIOUS = -1f
        const val DIRECTION_NONE = 0f
        const val DIRECTION_NEXT = 1f
    }

    private var locations: List<TwcLocation> = arrayListOf()
    /**
     * Only onClick sets this. A switch started from anywhere else runs both 500 ms animations with
     * a zero offset, so the text changes with no visible slide.
     */
    private var direction = DIRECTION_NONE

    init {
        with(binding) {
            // Binding views are nullable here, so any that are missing in this layout simply get
            // no listener.
            locationName?.setOnClickListener(this@LocationHeaderAnimator)
            previousButton?.setOnClickListener(this@LocationHeaderAnimator)
            nextButton?.setOnClickListener(this@LocationHeaderAnimator)
        }
    }

    fun setLocations(locations: List<TwcLocation>) {
        this.locations = locations.sorted()

        // If the view model has no selected location, the buttons keep their current state.
        setButtonStates(viewModel.locationLiveData ?: return)
    }

    fun animate(newLocation: TwcLocation) {
        slideOutOldLocationName(newLocation, direction)

        setButtonStates(newLocation)
    }

    private fun slideOutOldLocationName(newLocation: TwcLocation, direction: Float) {
        // With a 400 px header, next gives 1 * -400, so the old title moves 400 px left; a missing
        // header gives 0.
        val deltaX = direction * -(binding.header?.width ?: 0)
        TranslateAnimation(0f, deltaX, 0f, 0f).also { animation ->
            animation.duration = 500L
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // nothing to do
                }

                // The title is hidden while its text changes. It becomes visible again only when
                // the slide-in animation starts.
                override fun onAnimationEnd(animation: Animation) {
                    binding.locationName?.run {
                        visibility = View.GONE
                        text = WeatherLookUpHelper().getWeatherForecastTitle(
                            context,
                            newLocation
                        )
                    }
                    // The direction captured when animate began is passed on, so a click during
                    // the slide-out does not change the entry side.
                    slideInNewLocationName(newLocation, direction)
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // nothing to do
                }
            })
            binding.locationName?.startAnimation(animation)
        }
    }

    private fun slideInNewLocationName(newLocation: TwcLocation, direction: Float) {
        // This is the mirror of the slide-out, for example from +400 px to 0 for next.
        val deltaX = direction * (binding.header?.width ?: 0)
        TranslateAnimation(deltaX, 0f, 0f, 0f).also { animation ->
            animation.duration = 500L
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    binding.locationName?.run {
                        visibility = View.VISIBLE
                        setCompoundDrawablesWithIntrinsicBounds(
                            WeatherOverviewViewModel.getLocationTypeIcon(
                                newLocation,
                                context
                            ), 0, R.drawable.add_location, 0
                        )
                    }
                }

                override fun onAnimationEnd(animation: Animation) {
                    // After this reset, the next animate call slides only if another button click
                    // comes first.
                    this@LocationHeaderAnimator.direction = DIRECTION_NONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // nothing to do
                }
            })
            binding.locationName?.startAnimation(animation)
        }
    }

    private fun setButtonStates(selectedLocation: TwcLocation) {
        // This runs 200 ms later on the root view's queue, so it uses the location list and view
        // model as they are at that moment.
        binding.root.postDelayed({
            with(binding) {
                previousButton?.let {
                    val canSwitch = viewModel.previousLocation(locations, selectedLocation) != null
                    // A button with no neighbour in its direction loses its listener and is dimmed
                    // to alpha 65 out of 255.
                    it.setOnClickListener(if (canSwitch) this@LocationHeaderAnimator else null)
                    it.imageAlpha = if (canSwitch) 255 else 65
                }
                nextButton?.let {
                    val canSwitch = viewModel.nextLocation(locations, selectedLocation) != null
                    it.setOnClickListener(if (canSwitch) this@LocationHeaderAnimator else null)
                    it.imageAlpha = if (canSwitch) 255 else 65
                }
            }
        }, 200L)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.previous_button -> {
                direction = DIRECTION_PREVIOUS
                viewModel.switchToPreviousLocation()
            }
            R.id.next_button -> {
                direction = DIRECTION_NEXT
                viewModel.switchToNextLocation()
            }
            R.id.location_name -> {
                // The cast requires the view's context to be an NbcActivity. The location list
                // opens automatically, and the visit is logged as an overlay action.
                Launcher.launchLocationActivity(v.context as NbcActivity, autoLaunchLocationList = true)
                AnalyticsManager.getInstance()
                    .trackOverlayAsAction(OverlayAction("Weather Settings: Locations"))
            }
        }
    }
}
