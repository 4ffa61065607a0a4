/*
 * Connects the radar play controls (play button, past and future buttons, seek bar, time labels
 * and the now indicator) to the map, so taps and drags change the active raster layer's frame,
 * looping and past/future mode. The map reports changes back through the delegate callbacks, which
 * redraw the controls, so most actions make a round trip: set something on the map, then get a
 * callback. The loop times from the latest frame callback are kept and reused for the time labels
 * and seek bar text. The newUi flag picks between a draggable past-and-future seek bar and the
 * older display-only bar with separate past and future buttons.
 */
package com.cylara.news.weather.interactiveradar

import android.view.View
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.databinding.PlayControlsBinding
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.weather.TimeStampView
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIMapSelectMode
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.map.WSIRasterLayerLoopTimes

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeDisplayController(
    private val newUi: Boolean = false,
    private val timeControlsLayout: PlayControlsBinding,
    private val wsiMapView: WSIMapView,
    private val timeStampView: TimeStampView?,
    private val layerChangeListener: (layer: WSIMapRasterLayer) -> Unit
) : WsiMapDefaultDelegate(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set to true only by a play button tap and never cleared here, so after the first tap
     * onProgressChanged always shows the clock time instead of "NOW".
     */
    private var shouldShowTime = false
    /**
     * Cached from the most recent frame callback and may be null, so every reader checks it first.
     */
    private var timeStampLoopTimes: WSIRasterLayerLoopTimes? = null
    /**
     * True between the end of a user drag and the next frame callback, so setCurrentProgress keeps
     * the dragged index instead of snapping to 0.
     */
    private var isTracked = false
    /**
     * Decides what the next loop-times callback does: jump to the current time right after a layer
     * change, otherwise reset to frame -1.
     */
    private var isNewLayer = true
    private var currentMillis: Long = 0
    /**
     * Read from the map's data display mode each time, not from local state, so it reflects
     * looping however it was started.
     */
    val isPlaying: Boolean
        get() {
            val wsiMap = wsiMapView.wsiMap
            return wsiMap.activeRasterLayerDataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING
        }

    private fun setClickListeners() {
        timeControlsLayout.playMap.setOnClickListener(this)
        timeControlsLayout.past.setOnClickListener(this)
        timeControlsLayout.future.setOnClickListener(this)
        timeControlsLayout.seekBar.setOnSeekBarChangeListener(this)
    }

    /**
     * The new UI shows past and future frames on an enabled bar; the old UI removes the thumb and
     * disables the bar, so it only displays progress.
     */
    fun onMapReady(wsiMapView: WSIMapView) {
        val mode = if (newUi) WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE else WSIMapRasterLayerTimeDisplayMode.PAST
        val seekBar = timeControlsLayout.seekBar
        seekBar.isEnabled = newUi
        if (!newUi)
            seekBar.thumb = null
        wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode = mode
    }

    /**
     * Only runs in the new UI once loop times are known. The display mode is compared as a string;
     * for example, PAST_FUTURE with zero past frames shows the clock time, but with both past and
     * future frames it shows "NOW".
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (timeStampLoopTimes != null && newUi) {
            if (shouldShowTime || fromUser) {
                setTimeText(true)
            } else {
                var showTime = true
                when (timeStampLoopTimes!!.pastFutureMode) {
                    WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE.toString() -> showTime =
                        timeStampLoopTimes?.numPastFrames == 0 || timeStampLoopTimes?.numFutureFrames == 0
                    WSIMapRasterLayerTimeDisplayMode.PAST.toString() -> showTime = true
                    WSIMapRasterLayerTimeDisplayMode.FUTURE.toString() -> showTime = false
                }
                setTimeText(showTime)
            }
            // Moves the time stamp so it follows the seek bar.
            timeStampView?.setX(timeControlsLayout.seekBar)
        }
    }

    /**
     * Builds the label from the bar position: progress 0 gives startMilli, progress equal to
     * frameCount gives endMilli, and anything between is interpolated. For example, start
     * 1,000,000, end 1,600,000, 12 frames, progress 3 gives 600,000 / 12 * 3 + 1,000,000 =
     * 1,150,000; the integer division runs before the multiply, so any remainder is dropped.
     */
    private fun setTimeText(showTime: Boolean) {
        if (showTime) {
            val duration = (if (timeStampLoopTimes != null) {
                timeStampLoopTimes!!.endMilli
            } else {
                0L
            }) - (if (timeStampLoopTimes != null) {
                timeStampLoopTimes!!.startMilli
            } else {
                0L
            })
            val totalFrames: Int = wsiMapView.wsiMap.frameCount
            val currentDiffMillis: Long? = if (timeControlsLayout.seekBar.progress == 0) {
                if (timeStampLoopTimes != null) {
                    timeStampLoopTimes!!.startMilli
                } else {
                    null
                }
            } else if (timeControlsLayout.seekBar.progress == totalFrames) {
                if (timeStampLoopTimes != null) {
                    timeStampLoopTimes!!.endMilli
                } else {
                    null
                }
            } else {
                duration / totalFrames * timeControlsLayout.seekBar.progress + (if (timeStampLoopTimes != null) timeStampLoopTimes!!.startMilli else 0L)
            }
            timeStampView?.setTimeText(LAYER_TIME_FORMATTER.format(currentDiffMillis))
        } else {
            timeStampView?.setTimeText("NOW")
        }
    }

    /**
     * Pauses looping at the start of a drag so frame callbacks don't keep overwriting the bar
     * while the user moves it.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (newUi && isPlaying) {
            stop()
        }
    }

    /**
     * Sends the dropped position to the map as a frame index; isTracked lets the callback that
     * follows keep that index on the bar.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (newUi) {
            isTracked = true
            val nextFrame = timeControlsLayout.seekBar.progress
            wsiMapView.wsiMap.setActiveRasterLayerTilesFrame(nextFrame)
        }
    }

    /**
     * Shows pause while looping and play while static; the when must stay exhaustive over both
     * modes.
     */
    override fun onActiveRasterLayerDataDisplayModeChanged(mode: WSIMapRasterLayerDataDisplayMode) {
        val res = when (mode) {
            WSIMapRasterLayerDataDisplayMode.LOOPING -> R.drawable.ic_pause_map
            WSIMapRasterLayerDataDisplayMode.STATIC -> R.drawable.ic_play_map
        }
        timeControlsLayout.playMap.setImageResource(res)
    }

    /**
     * After a layer change the first loop-times update jumps to the current time; later updates
     * reset the frame to -1.
     */
    override fun onActveRasterLayerLoopTimesChanged(loopTimes: WSIRasterLayerLoopTimes) {
        if (isNewLayer) {
            setFrameToNowTime()
            isNewLayer = false
        } else {
            wsiMapView.wsiMap.setActiveRasterLayerTilesFrame(-1)
        }
    }

    /**
     * Order matters: looping stops before the frame limit is set and the frame jumps to now, and
     * isNewLayer is set afterwards so the next loop-times callback also jumps to now.
     */
    override fun onActiveRasterLayerChanged(rasterLayer: WSIMapRasterLayer) {
        stop()
        setLayerFrameLoopingLimit()
        setFrameToNowTime()
        isNewLayer = true
        layerChangeListener(rasterLayer)
    }

    /**
     * Returns 0 when the old UI isn't playing, or when the new UI isn't playing, wasn't just
     * dragged and the layer has no future support; otherwise it returns the map's index.
     */
    private fun setCurrentProgress(frameIdx: Int): Int {
        return if ((!newUi && !isPlaying) || (newUi && !hasFutureData && (!isPlaying) && !isTracked))
            0
        else
            frameIdx
    }

    /**
     * The map calls this on each frame; the bar's maximum follows totalPlaySteps, and isTracked is
     * cleared once it has been applied.
     */
    override fun onActiveRasterLayerTilesFrameChanged(
        playIndex: Int,
        totalPlaySteps: Int,
        playTimeMilli: Long,
        imageTimeMilli: Long,
        loopTimes: WSIRasterLayerLoopTimes?
    ) {
        timeStampLoopTimes = loopTimes
        timeControlsLayout.seekBar.max = totalPlaySteps
        timeControlsLayout.seekBar.progress = setCurrentProgress(playIndex)
        isTracked = false

        loopTimes ?: return

        // Position of the current time along the loop, snapped to a whole step
        val diffTime = (loopTimes.endMilli - loopTimes.startMilli).toDouble()
        val currentDiffTime = System.currentTimeMillis() - loopTimes.startMilli
        // For example, a one-hour loop with 12 steps and now 15 minutes after start gives 900,000
        // * 12 / 3,600,000 = 3, so the percent is 0.25; the result is not clamped when now is
        // outside the loop.
        val fraction = (currentDiffTime * totalPlaySteps / diffTime).toInt()
        val percent = fraction.toFloat() / totalPlaySteps
        val indicator = timeControlsLayout.indicator
        indicator?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.horizontalBias = percent
            it.layoutParams = params
        }
        updateTimeLabel(loopTimes)
    }

    /**
     * Rounds half to even on the exact binary value of the double; 0.125 rounded to 2 places gives
     * 0.12.
     */
    fun Double.round(decimalPlaces: Int): Float {
        return BigDecimal(this).setScale(decimalPlaces, RoundingMode.HALF_EVEN).toFloat()
    }

    /**
     * Works out to (nowStartMilli - startMilli) / stepMilli + 1. For example, a step of 300,000
     * and a gap of 1,500,000 give 6.0. A zero step or zero steps returns 0.0 instead of dividing
     * by zero.
     */
    private fun getPastFramesCount(loopTimes: WSIRasterLayerLoopTimes, totalPlaySteps: Int): Double {
        val totalDuration = loopTimes.stepMilli * totalPlaySteps
        return if (totalDuration == 0L) 0.0 else (
            (loopTimes.nowStartMilli - loopTimes.startMilli) * totalPlaySteps
        ).toDouble() / totalDuration + 1
    }

    /**
     * Marks the matching button, resets the bar and labels, then asks the map for frame -1 in the
     * new mode.
     */
    override fun onActiveRasterLayerTimeDisplayModeChanged(mode: WSIMapRasterLayerTimeDisplayMode) {
        val isFuture = mode == WSIMapRasterLayerTimeDisplayMode.FUTURE
        timeControlsLayout.future.isSelected = isFuture
        timeControlsLayout.past.isSelected = !isFuture
        reset()
        wsiMapView.wsiMap.setActiveRasterLayerTilesFrame(-1)
    }

    /**
     * Marks the connection as fast only when the network name is "Wifi", ignoring case; both
     * limits are passed and the map is told which one applies.
     */
    private fun setLayerFrameLoopingLimit() {
        val isFastNetwork = NetworkUtils.getNetworkName(wsiMapView.context).equals("Wifi", true)
        wsiMapView.wsiMap.dataManager.isFastConnection = isFastNetwork
        wsiMapView.wsiMapViewController.setRasterLayerFrameLoopingLimit(
            WIFI_FRAME_LOOP_LIMIT,
            CELLULAR_FRAME_LOOP_LIMIT
        )
    }

    /**
     * Shows or hides the old past and future buttons together.
     */
    private fun useOldUi(use: Boolean) {
        val visibility = if (use) View.VISIBLE else View.GONE
        timeControlsLayout.past.visibility = visibility
        timeControlsLayout.future.visibility = visibility
    }

    /**
     * Records the time and seeks the active layer to it using FLOOR selection.
     */
    private fun setFrameToNowTime() {
        currentMillis = System.currentTimeMillis()
        wsiMapView.wsiMap.setActiveRasterLayerTilesTime(
            currentMillis,
            WSIMapSelectMode.FLOOR
        )
    }

    /**
     * Within the apply blocks, this is the found layer and it is still the smart radar manager. If
     * no layer name matches, the layer and smart radar settings stay unchanged.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.future -> {
                wsiMapView.smartRadarManager?.let {
                    val layerName: String = v.context.getString(R.string.default_layer)
                    wsiMapView.wsiMap.availableRasterLayers.find {
                        it.name.equals(layerName, ignoreCase = true)
                    }?.apply {
                        wsiMapView.wsiMap.setActiveRasterLayer(this, wsiMapView)
                    }
                    // Future mode always turns smart radar off, whether or not the default layer
                    // was found.
                    it.defaultRaster = "none"
                    it.isEnabled = false
                }
                wsiMapView.wsiMap.setActiveRasterLayerTimeDisplayMode(
                    WSIMapRasterLayerTimeDisplayMode.FUTURE
                )
                AnalyticsManager.getInstance().trackAction("interactive radar future tap", "interactive radar")
            }
            R.id.past -> {
                wsiMapView.smartRadarManager?.let {
                    val layer = SharedPreferences.getInstance().getString("SELECTED_LAYER")
                    wsiMapView.wsiMap.availableRasterLayers.find {
                        it.name.equals(layer, ignoreCase = true)
                    }?.apply {
                        wsiMapView.wsiMap.setActiveRasterLayer(this, wsiMapView)
                        // Restores smart radar from the stored preference, using the restored
                        // layer's identifier when it is enabled.
                        it.defaultRaster = if (isSmartRadarEnabled) this.layerIdentifier else "none"
                        it.isEnabled = isSmartRadarEnabled
                    }
                }
                wsiMapView.wsiMap.setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.PAST)
                AnalyticsManager.getInstance().trackAction("interactive radar past tap", "interactive radar")
            }
            R.id.play_map -> {
                shouldShowTime = true
                if (isPlaying) {
                    stop()
                    AnalyticsManager.getInstance()
                        .trackAction("interactive radar pause", "interactive radar")

                } else {
                    play()
                    AnalyticsManager.getInstance()
                        .trackAction("interactive radar play", "interactive radar")
                }
            }
        }
    }

    /**
     * Defaults to true when the preference was never stored.
     */
    private val isSmartRadarEnabled: Boolean
        get() = SharedPreferences.getInstance().getBoolean("IS_SMART_RADAR_ENABLE", true)

    fun play() {
        wsiMapView.wsiMap.activeRasterLayerDataDisplayMode =
            WSIMapRasterLayerDataDisplayMode.LOOPING
    }

    private fun stop() {
        wsiMapView.wsiMap.activeRasterLayerDataDisplayMode =
            WSIMapRasterLayerDataDisplayMode.STATIC
    }

    private fun setToPast() {
        wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode =
            WSIMapRasterLayerTimeDisplayMode.PAST
    }

    private val isFuture: Boolean
        get() = wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode == WSIMapRasterLayerTimeDisplayMode.FUTURE

    /**
     * Stops looping and puts placeholder labels in the order that matches the selected button,
     * then seeks back to now.
     */
    fun reset() {
        if (isPlaying) {
            stop()
        }
        timeControlsLayout.seekBar.progress = 0
        if (timeControlsLayout.past.isSelected) {
            timeControlsLayout.startTime.text =
                wsiMapView.resources.getString(R.string.time_00_00_am)
            timeControlsLayout.endTime.text = wsiMapView.resources.getString(R.string.now)
        } else {
            timeControlsLayout.startTime.text = wsiMapView.resources.getString(R.string.now)
            timeControlsLayout.endTime.text =
                wsiMapView.resources.getString(R.string.time_00_00_am)
        }
        setFrameToNowTime()
    }

    /**
     * Future mode is switched back to past before the reset.
     */
    fun resetTimeControls() {
        if (isFuture) {
            setToPast()
        }
        reset()
    }

    /**
     * A time of 0 shows the placeholder string; otherwise, for example, 14:05 in the default time
     * zone is formatted as "02:05 PM".
     */
    private fun formatLayerTime(frameTime: Long): String {
        return if (frameTime == 0L) wsiMapView.resources.getString(R.string.time_00_00_am) else LAYER_TIME_FORMATTER.format(
            Date(frameTime)
        )
    }

    private fun updateTimeLabel(loopTimes: WSIRasterLayerLoopTimes) {
        // The old buttons show only in the old UI when the layer supports future or smart radar is
        // on; the PAST_FUTURE branch below hides them again.
        useOldUi(!newUi && (hasFutureData || isSmartRadarEnabled))
        timeControlsLayout.nowGroup?.visibility = View.GONE
        when (loopTimes.pastFutureMode) {
            WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE.toString() -> {
                useOldUi(false)
                // The now marker is shown only when the loop has both past and future frames.
                timeControlsLayout.nowGroup?.visibility =
                    if (loopTimes.numPastFrames != 0 && loopTimes.numFutureFrames != 0) View.VISIBLE else View.GONE
                timeControlsLayout.startTime.text = formatLayerTime(loopTimes.startMilli)
                timeControlsLayout.endTime.text = formatLayerTime(loopTimes.endMilli)
            }
            WSIMapRasterLayerTimeDisplayMode.PAST.toString() -> {
                timeControlsLayout.startTime.text = formatLayerTime(loopTimes.startMilli)
                timeControlsLayout.endTime.text = wsiMapView.resources.getString(R.string.now)
            }
            else -> {
                // In any other mode, such as future, progress 0 means the current frame, so the
                // start label reads "now".
                timeControlsLayout.startTime.text =
                    if (timeControlsLayout.seekBar.progress == 0) wsiMapView.resources.getString(
                        R.string.now
                    ) else formatLayerTime(loopTimes.startMilli)
                timeControlsLayout.endTime.text = formatLayerTime(loopTimes.endMilli)
            }
        }
    }

    /**
     * False when there is no active layer.
     */
    private val hasFutureData: Boolean
        get() {
            val layer = wsiMapView.wsiMap.activeRasterLayer
            return layer != null && layer.supportsTimeDisplayMode(
                WSIMapRasterLayerTimeDisplayMode.FUTURE
            )
        }

    /**
     * Runs after the property initializers, so the binding is ready before the listeners are
     * attached.
     */
    init {
        setClickListeners()
        currentMillis = System.currentTimeMillis()
    }

    companion object {
        /**
         * One shared formatter, fixed to US locale so AM and PM stay in English.
         */
        private val LAYER_TIME_FORMATTER = SimpleDateFormat("hh:mm a", Locale.US)
        /**
         * Passed after the Wi-Fi limit in setLayerFrameLoopingLimit.
         */
        private const val CELLULAR_FRAME_LOOP_LIMIT = 5
        private const val WIFI_FRAME_LOOP_LIMIT = 12
    }
}
