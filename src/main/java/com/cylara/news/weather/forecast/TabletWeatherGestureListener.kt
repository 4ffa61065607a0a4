/*
 * Turns drags on the weather panel into a reveal of the map behind it, and reports progress
 * through MapEventViewModel. In portrait, a vertical drag pushes the weather list down. In
 * landscape, a horizontal drag pushes the overlay right. In both cases the panel fades as it
 * moves. onDown resets the gesture state, each onScroll records in canOpenMap whether the latest
 * drag heads toward the map, and onUp uses that to open or close the map. A single tap opens the
 * map directly.
 */
package com.cylara.news.weather.forecast

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.cylara.news.databinding.WeatherLayoutBinding
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.weather.MapEventViewModel
import kotlin.math.max

class TabletWeatherGestureListener(
    val binding: WeatherLayoutBinding,
    val mapEventViewModel: MapEventViewModel
) : WeatherGestureDetector.GestureListener() {

    private var isScrollUp = false
    private var isLeftSwipeStart = false
    private var canOpenMap = false
    private var customTranslate = 0F
    /**
     * This is set by a tap, so the onUp that follows skips the open-or-close decision; every onUp
     * clears it.
     */
    private var isSingleTapConsumed = false

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        isSingleTapConsumed = true
        mapEventViewModel.setIsMapOpen(true)
        mapEventViewModel.slidingOffset.value = 1F
        return true
    }

    override fun onUp(e: MotionEvent): Boolean {
        if (!isSingleTapConsumed) {
            // The decision runs when the map's state disagrees with the drag, is still unknown, or
            // the panel is displaced. A missing overlay also counts as displaced, because null is
            // never equal to 0f.
            if ((canOpenMap != mapEventViewModel.isMapOpen.value || mapEventViewModel.isMapOpen.value == null)
                || binding.weatherList.translationY != 0f
                || binding.overlayLayout?.translationX != 0f) {
                if (!canOpenMap) {
                    binding.weatherList.alpha = 1f
                    mapEventViewModel.mapSlide.value = 0f
                    // The list is restored at once, but the closed state and zero offset are
                    // posted 100 ms later on the main looper.
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        mapEventViewModel.setIsMapOpen(false)
                        mapEventViewModel.slidingOffset.value = 0f
                    }, 100)
                } else {
                    mapEventViewModel.setIsMapOpen(true)
                    mapEventViewModel.slidingOffset.value = 1f
                }
            } else {
                isSingleTapConsumed = false
                return super.onUp(e)
            }
        }
        isSingleTapConsumed = false
        return super.onUp(e)
    }

    override fun onCancel(e: MotionEvent): Boolean {
        mapEventViewModel.setIsMapOpen(false)
        mapEventViewModel.slidingOffset.value = 0f
        return super.onCancel(e)
    }

    override fun onDown(e: MotionEvent?): Boolean {
        canOpenMap = false
        isLeftSwipeStart = false
        // The landscape drag starts from the list's current horizontal offset.
        customTranslate = binding.weatherList.translationX
        return true
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (binding.root.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, if translationY is 100 and distanceY is -20 (the finger moved down),
            // translate becomes 120. Upward drags are clamped at 0.
            val translate = max(binding.weatherList.translationY - distanceY, 0F)

            if (translate > 0F) {
                mapEventViewModel.mapSlide.value = translate
            }
            canOpenMap = e2.y - e1.y >= 0F
            binding.weatherList.animate().translationY(translate).setDuration(0L).start()
            // With a device height of 2000, a translate of 120 gives an alpha of 1 - 0.06 = 0.94.
            binding.weatherList.alpha = 1 - translate / DeviceInfo.getDeviceHeight()
        } else {
            // Once a gesture is taken as a swipe, isLeftSwipeStart keeps it there until the next
            // onDown, even if the finger later moves up.
            if (isLeftSwipeStart || e1.y <= e2.y) {
                isLeftSwipeStart = true
                binding.weatherList.requestDisallowInterceptTouchEvent(true)
                // For example, 50 - (-30) = 80 px to the right, which on a 1600 px wide device
                // gives an alpha of 0.95. The value is clamped at 0.
                customTranslate = max(customTranslate - distanceX, 0F)
                canOpenMap = e2.x - e1.x >= 0F
                binding.overlayLayout!!.animate().translationX(customTranslate).setDuration(0L)
                    .start()
                binding.overlayLayout.alpha = 1 - customTranslate / DeviceInfo.getDeviceWidth()

                if (customTranslate > 0F) {
                    mapEventViewModel.mapSlide.value = customTranslate
                }
            } else {
                isScrollUp = true
                binding.weatherList.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Returning false does not mark the scroll as consumed for the detector.
        return false
    }
}
