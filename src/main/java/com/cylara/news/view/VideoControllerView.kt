/*
 * Provides a playback control overlay that sits on top of an anchor ViewGroup and drives a
 * VideoPlayerControl. setAnchorView inflates the layout and binds the buttons.
 * setVideoPlayerControl then syncs icons and enabled state with the player. show adds this view to
 * the anchor, starts a handler loop that refreshes the seek bar and time labels about once a
 * second while playing, and schedules a delayed fade-out; hide removes it. Clicks, seek drags and
 * media keys act on the player, refresh icons, restart the timeout and then call any external
 * listeners the host has set.
 */
package com.cylara.news.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.media.AudioManager
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.TransitionManager
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.utils.DeviceInfo
import java.lang.ref.WeakReference
import java.util.Formatter
import java.util.Locale

/**
 *
 * This controller overlay is used to create audio/video playback controls.
 * Implement the [VideoPlayerControl] interface to communicate player state information back
 * to the controller.
 */
class VideoControllerView
/**
 * Generates the Java overloads, including the (Context, AttributeSet) form used when the view is
 * created from XML.
 */
@JvmOverloads
constructor(context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0,
            defStyleRes: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    // Stays null until setVideoPlayerControl; most update methods return early while it is null.
    private var player: VideoPlayerControl? = null
    // The parent this view is added to by show; while it is null, show adds nothing and hide
    // returns at once.
    private var anchor: ViewGroup? = null
    // The inflated controller layout; it is replaced on every setAnchorView call.
    private var root: View? = null
    private var current_time: TextView? = null
    private var options: ImageView? = null

    private var liveVideoIndicator: TextView? = null

    // True from the moment show adds this view to the anchor until hide removes it, so show never
    // adds the view twice.
    var isShowing = false
        private set
    // True while the seek thumb is held; setProgress then returns 0 without touching the bar or
    // the labels.
    private var dragging: Boolean = false
    private var shareButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var fullscreenButton: ImageButton? = null
    /**
     * True when playback was last paused through the pause control.
     */
    var isPauseButtonEnabled: Boolean = false
    private var closedCaptionButton: ImageButton? = null
    private var muteButton: ImageButton? = null
    private var progressBar: ProgressBar? = null
    private var audioManager: AudioManager? = null
    private var isErrorOccurred: Boolean = false

    private var timeTrackerLayout: ConstraintLayout? = null
    private var optionsDivider: View? = null
    private var optionsLayout: ConstraintLayout? = null
    // Set through setVideoMode; it chooses MATCH_PARENT or the anchor's size in show and picks the
    // fullscreen icon.
    private var isFullScreen: Boolean = false
    // Flipped by each options click to choose between the expanded and collapsed divider
    // constraints.
    private var isOptionsMaximized: Boolean = false

    // Shared buffer that formatter writes into; stringForTime empties it before each use so
    // results don't pile up.
    private var formatBuilder: StringBuilder? = null
    private var formatter: Formatter? = null

    // root is still null after plain XML inflation, so this only wires the widgets when
    // setAnchorView has already run.
    override fun onFinishInflate() {
        if (root != null) {
            initControllerView()
        }
    }

    // Call after setAnchorView so the buttons exist; otherwise the safe calls skip every widget
    // and the icons keep their layout defaults.
    fun setVideoPlayerControl(player: VideoPlayerControl) {
        this.player = player
        disableUnsupportedButtons()
        updatePausePlay()
        updateFullScreen()
        updateClosedCaption()
    }

    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     * When VideoControllerView is shown, it is placed on top of the anchor view,
     * and appears at the bottom of the anchor view.
     */
    fun setAnchorView(view: ViewGroup?) {
        // Each call inflates a fresh layout, and initControllerView drops the old one.
        anchor = view

        disableVolumeReset = false
        makeControllerView()
    }

    /**
     * Inflates the view that holds the widgets that control playback.
     */
    private fun makeControllerView() {
        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the parent gives the layout the right LayoutParams type, while
        // attachToRoot false leaves the adding to initControllerView.
        root = inflater.inflate(R.layout.video_controller_view, this, false)
        initControllerView()
    }

    // Looks up every widget, binds the listeners, clears any earlier children and adds root at
    // full size, so calling it again swaps in the new layout.
    private fun initControllerView() {
        val v = root

        if (v == null) {
            return
        }

        // By default always tries to get the focus
        requestFocus()

        // Must be set before the mute button setup below, because updateMuteIcon reads the stream
        // volume through it.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        shareButton = v.findViewById(R.id.video_share)
        shareButton?.apply {
            requestFocus()
            setOnClickListener(mShareListener)
        }

        closedCaptionButton = v.findViewById(R.id.enable_cc)
        closedCaptionButton?.apply {
            requestFocus()
            setOnClickListener(closedCaptionListener)
        }

        options = v.findViewById(R.id.options)
        options?.apply {
            setOnClickListener(optionsClickListener)
        }

        optionsDivider = v.findViewById(R.id.divider_options)
        timeTrackerLayout = v.findViewById(R.id.time_track_view) as ConstraintLayout?
        liveVideoIndicator = v.findViewById(R.id.player_live_text) as TextView?
        optionsLayout = v.findViewById<ConstraintLayout>(R.id.options_layout)

        pauseButton = v.findViewById(R.id.pause)
        pauseButton?.apply {
            requestFocus()
            setOnClickListener(pauseListener)
        }


        muteButton = v.findViewById(R.id.mute)
        muteButton?.apply {
            requestFocus()
            setOnClickListener(muteListener)
            updateMuteIcon()
        }

        fullscreenButton = v.findViewById(R.id.full_screen)
        fullscreenButton?.apply {
            requestFocus()
            setOnClickListener(fullscreenListener)
        }

        progressBar = v.findViewById(R.id.video_controller_progress)
        (progressBar as SeekBar?)?.apply {
            setOnSeekBarChangeListener(seekListener)
            // Progress is kept in thousandths of the duration; setProgress and onProgressChanged
            // scale by the same 1000.
            max = 1000
        }

        remainingTime = v.findViewById(R.id.time)
        current_time = v.findViewById(R.id.time_current)
        formatBuilder = StringBuilder()
        formatter = Formatter(formatBuilder!!, Locale.getDefault())

        val frameParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)

        // Only takes effect if setErrorMode(true) was called before this layout was inflated.
        disablePlayerControls()

        // Removes the layout from any earlier setAnchorView call so layouts don't stack.
        removeAllViews()

        addView(v, frameParams)
    }

    /*
     * Enables or disables the progress bar and the pause button,
     * and starts or pauses playback accordingly.
     */
    fun setViewEnabled(enabled: Boolean) {
        // Unlike setEnabled, this also starts or pauses the player to match.
        progressBar?.setEnabled(enabled)
        pauseButton?.setEnabled(enabled)

        if (enabled) player?.start() else player?.pause()

    }

    // Only ever disables: a pause button turned off here stays off until setEnabled(true) turns it
    // back on, and that call runs this check again.
    private fun disableUnsupportedButtons() {
        try {
            if (player != null) {
                if (!player!!.canPause()) {
                    pauseButton?.isEnabled = false
                }

                if(player!!.isLiveVideo){
                    // This listener is installed on every call and is removed once the video is
                    // no longer live.
                    progressBar?.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            show()
                            // Returning true consumes the touch before the SeekBar sees it, so on
                            // live video the bar cannot be dragged and a touch only shows the
                            // controls.
                            return true
                        }
                    })
                } else {
                    progressBar?.setOnTouchListener(null)
                }
            }
        } catch (ex: IncompatibleClassChangeError) {
            // Leave the buttons as they are when the player lacks these methods.
        }

    }

    /**
     * Show the controller on screen. It will go away automatically after 'timeout' milliseconds of inactivity.
     *
     * @param timeout
     * The timeout in milliseconds. Use 0 to show the controller until hide() is called.
     */
    @JvmOverloads
    fun show(timeout: Int = DEFAULT_TIME_OUT) {
        // The view is added only once; its size follows the anchor, or fills it in fullscreen, and
        // it sits at the bottom.
        if (!isShowing && anchor != null) {
            setProgress()
            pauseButton?.requestFocus()

            disableUnsupportedButtons()

            setLiveIcon(player)

            val tlp = FrameLayout.LayoutParams(
                    if (isFullScreen) ViewGroup.LayoutParams.MATCH_PARENT else anchor!!.width,
                    if (isFullScreen)ViewGroup.LayoutParams.MATCH_PARENT else anchor!!.height,
                    Gravity.BOTTOM)
            anchor!!.addView(this, tlp)
            isShowing = true
        }
        // These refreshes run on every call, even when the controller is already visible.
        updatePausePlay()
        updateFullScreen()
        updateClosedCaption()

        // Update the progress bar right away
        handler.sendEmptyMessage(SHOW_PROGRESS)

        // A timeout of 0 sends no FADE_OUT. Otherwise the earlier FADE_OUT is removed, so each
        // interaction restarts the countdown; a click 4 s into a 5000 ms timeout pushes the fade
        // to 5 s after that click.
        val msg = handler.obtainMessage(FADE_OUT)
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT)
            handler.sendMessageDelayed(msg, timeout.toLong())
        }
    }


    // Removing pending SHOW_PROGRESS messages ends the refresh loop while the controller is
    // hidden.
    fun hide() {
        if (anchor == null) {
            return
        }

        try {
            anchor!!.removeView(this)
            handler.removeMessages(SHOW_PROGRESS)
            isShowing = false
        } catch (ex: IllegalArgumentException) {
            Log.w("MediaController", "already removed")
        }
    }

    fun pauseButtonVisibility(visible:Boolean) {
        // GONE also frees the button's space in the layout.
        val visibilityValue = if (visible) View.VISIBLE else View.GONE
        pauseButton?.visibility = visibilityValue
    }

    private var remainingTime: TextView? = null

    // Truncates to whole seconds. For example, 3,725,000 ms gives 3725 s, which is 1 h, 2 min and
    // 5 s, shown as "1:02:05"; 65,000 ms has no hours and shows as "01:05".
    private fun stringForTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000

        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        formatBuilder!!.setLength(0)
        return if (hours > 0)
            formatter!!.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        else
            formatter!!.format("%02d:%02d", minutes, seconds).toString()
    }

    // Returns the current position in ms so the handler can line up its next tick; returns 0 with
    // no player or mid-drag. For example, position 30,000 and duration 120,000 set progress to
    // 250, and a buffer of 40% sets the secondary progress to 400.
    private fun setProgress(): Int {
        if (player == null || dragging) {
            return 0
        }
        val position = player!!.currentPosition
        val duration = player!!.duration
        progressBar?.also {
            if (duration > 0) {
                // use long to avoid overflow
                val pos = 1000L * position / duration
                it.progress = pos.toInt()
            }

            val percent = player!!.bufferPercentage
            it.secondaryProgress = percent * 10
        }

        // A zero duration shows "00:00" remaining; a negative duration leaves the remaining-time
        // label as it was.
        if (duration >= 0) {
            remainingTime?.text = stringForTime(if (duration != 0) duration - position else duration)
        }
        current_time?.text = stringForTime(position)


        return position
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only touches on a child that isn't a RelativeLayout bring the controls back; other
        // touches return false and pass on to views underneath.
        if (hasView(event.x.toInt(), event.y.toInt())) {
            show(DEFAULT_TIME_OUT)
            return true
        }
        return false
    }

    private val bounds = Rect()
    // Tests hit rects in this view's coordinates. return@apply only ends the lambda for one child,
    // so the loop goes on, but result stays true once set.
    private fun hasView(x:Int, y: Int):Boolean{
        var result = false
        val count = childCount
        for (i in 0 until count) {
            getChildAt(i).apply {
                getHitRect(bounds)
                val containsBounds = bounds.contains(x,y)
                val instanceOfRelativeLayout = this is RelativeLayout
                if (containsBounds and !instanceOfRelativeLayout){
                    result = true
                    return@apply
                }
            }
        }

        return result
    }

    override fun onTrackballEvent(ev: MotionEvent): Boolean {
        show(DEFAULT_TIME_OUT)
        return false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With no player attached, every key is consumed and nothing happens.
        val p = player ?: return true



        val keyCode = event.keyCode
        // Actions run only on the first ACTION_DOWN, but key ups and repeats of handled keys are
        // still consumed so they never reach super.
        val uniqueDown: Boolean = (event.repeatCount == 0 && event.action == KeyEvent.ACTION_DOWN)

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume()
                show(DEFAULT_TIME_OUT)
                pauseButton?.requestFocus()
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !p.isPlaying) {
                p.start()
                updatePausePlay()
                show(DEFAULT_TIME_OUT)
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && p.isPlaying) {
                p.pause()
                updatePausePlay()
                show(DEFAULT_TIME_OUT)
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide()
            }
            return true
        }

        // Any other key restarts the fade timeout before normal dispatch.
        show(DEFAULT_TIME_OUT)
        return super.dispatchKeyEvent(event)
    }

    // Each external listener runs after this view's own handling of the same click.
    private var externalClosedCaptionListener: OnClickListener? = null
    private var externalShareListener: OnClickListener? = null
    private var externalFullScreenListener: OnClickListener? = null
    private var onPauseResumeClickListener: OnPauseResumeClickListener? = null

    fun setClosedCaptionListener(listener: OnClickListener) {
        this.externalClosedCaptionListener = listener
    }

    fun setShareListener(listener: OnClickListener) {
        this.externalShareListener = listener
    }

    fun setFullScreenListener(listener: OnClickListener) {
        this.externalFullScreenListener = listener
    }

    fun setOnPauseResumeClickListener(onPauseResumeClickListener: OnPauseResumeClickListener) {
        this.onPauseResumeClickListener = onPauseResumeClickListener
    }

    private fun updatePausePlay() {
        if (player == null) {
            return
        }
        // Also refreshes the live indicator, so its dot color follows the play state.
        setLiveIcon(player)
        if (player!!.isPlaying) {
            pauseButton?.setImageResource(R.drawable.ic_video_player_pause)
        } else {
            pauseButton?.setImageResource(R.drawable.ic_video_player_play)
        }

    }

    private fun updateFullScreen() {
        if (player == null) {
            return
        }
        if (isFullScreen) {
            fullscreenButton?.setImageResource(R.drawable.ic_video_player_min)
        } else {
            fullscreenButton?.setImageResource(R.drawable.ic_video_player_max)
        }
    }

    // Shows three states: no captions available, captions on, or captions off.
    private fun updateClosedCaption() {
        if (player == null) {
            return
        }

        closedCaptionButton?.also {
            if (!player!!.hasClosedCaptions()) {
                it.setImageResource(R.drawable.ic_video_player_cc_na)
            } else if (player!!.isCCEnabled) {
                it.setImageResource(R.drawable.ic_video_player_cc_blue)
            } else {
                it.setImageResource(R.drawable.ic_video_player_cc_white)
            }
        }
    }


    private fun setLiveIcon(mediaPlayer: VideoPlayerControl?) {
        if (mediaPlayer == null) {
            return
        }

        // Live video shows the indicator, with a red dot while playing and a gray one otherwise,
        // and hides the time row; other video does the reverse.
        if (mediaPlayer.isLiveVideo) {
            var imgId = R.drawable.ic_video_player_live_gray_dot

            if (mediaPlayer.isPlaying) {
                imgId = R.drawable.ic_video_player_live_red_dot
            }

            liveVideoIndicator?.apply {
                setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0)
                visibility = View.VISIBLE
            }
            timeTrackerLayout?.apply{
                visibility = View.GONE
            }
        } else {
            liveVideoIndicator?.apply {
                visibility = View.GONE
            }
            timeTrackerLayout?.apply{
                visibility = View.VISIBLE
            }
        }
    }

    // A Handler made with no Looper argument posts to the looper of the thread that builds this
    // view.
    private val handler = MessageHandler(this)
    private val muteListener = object: OnClickListener{
        override fun onClick(view: View) {
            handleMute()
        }
    }

    // Holds the view weakly so queued messages don't keep it alive, and drops messages once the
    // view is gone or has no player.
    @SuppressLint("HandlerLeak")
    private class MessageHandler(view: VideoControllerView) :Handler(){
        private val mView: WeakReference<VideoControllerView> = WeakReference(view)

        override fun handleMessage(msg: Message) {
            val view = mView.get()
            if(view == null || view.player == null){
                return
            }

            val pos: Int
            when (msg.what) {
                FADE_OUT -> view.hide()
                SHOW_PROGRESS -> {
                    pos = view.setProgress()
                    // The loop reposts only while not dragging, showing and playing; pausing ends
                    // it until show or a seek restarts it.
                    if (!view.dragging && view.isShowing && view.player!!.isPlaying) {
                        val msgShowProgress = obtainMessage(SHOW_PROGRESS)
                        // Aligns the next refresh with the next whole second of playback; at
                        // 12,300 ms the delay is 700 ms.
                        val delay: Long = (1000 - pos % 1000).toLong()
                        sendMessageDelayed(msgShowProgress, delay)
                    }
                }
            }
        }
    }

    // Shows the picked position while the thumb is dragged and seeks to it
    // once the touch ends.
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        // -1 means no position has been picked by the user during this drag.
        var newPosition: Int = -1
        override fun onStartTrackingTouch(bar: SeekBar) {
            // Keeps the controls visible for up to an hour of dragging; onStopTrackingTouch puts
            // back the normal timeout.
            show(3600000)

            dragging = true

            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again.
            handler.removeMessages(SHOW_PROGRESS)
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            player?.also { mediaPlayer ->
                if (!fromuser) {
                    // We're not interested in programmatically generated changes to
                    // the progress bar's position.
                    return
                }

                // Uses Long math so duration × progress can't overflow Int. For example, progress
                // 250 with duration 120,000 ms gives 30,000 ms.
                newPosition = (mediaPlayer.duration.toLong() * progress / 1000L).toInt()
                current_time?.apply {
                    text = stringForTime(newPosition)
                }
            }


        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            dragging = false

            if (newPosition >= 0) {
                player?.apply {
                    seekTo(newPosition)
                }
            }

            // Cleared so a later drag that never reports a user change does not seek, rather than
            // going to a stale position.
            newPosition = -1

            // Runs after dragging is cleared, since setProgress skips all updates while it is
            // true.
            setProgress()

            updatePausePlay()
            show(DEFAULT_TIME_OUT)

            // Restart the periodic progress updates
            handler.sendEmptyMessage(SHOW_PROGRESS)
        }
    }


    // Mute and options aren't touched. disableUnsupportedButtons then turns the pause button off
    // again when the player can't pause.
    override fun setEnabled(enabled: Boolean) {
        shareButton?.isEnabled =enabled
        closedCaptionButton?.isEnabled = enabled
        pauseButton?.isEnabled = enabled
        progressBar?.isEnabled = enabled
        fullscreenButton?.isEnabled = enabled
        disableUnsupportedButtons()
        super.setEnabled(enabled)
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        // Reports this class as the view type to accessibility services in place of FrameLayout.
        event.className = VideoControllerView::class.java.name
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = VideoControllerView::class.java.name
    }

    // Only stores the mode; the icon changes on the next show or full-screen update, and the size
    // only when show next adds the view.
    fun setVideoMode(mode: Boolean) {
        isFullScreen = mode
    }

    // Read only by disablePlayerControls, which runs while the layout is built, so set this before
    // setAnchorView for it to affect the controls.
    fun setErrorMode(errorOccurred: Boolean) {
        isErrorOccurred = errorOccurred
    }

    interface OnPauseResumeClickListener {
        fun onPauseResumeClick()
    }

    // Adds live, caption-state and caption-toggle members to the platform MediaPlayerControl
    // contract.
    interface VideoPlayerControl : MediaController.MediaPlayerControl {
        val isLiveVideo: Boolean
        val isCCEnabled: Boolean
        fun toggleCC()
        fun hasClosedCaptions(): Boolean
    }


    private var disableVolumeReset = true

    // Decides from the actual music stream volume, not a stored flag. Muting sets 0 with no system
    // UI; unmuting sets 60% of max with the volume UI shown, so a max of 15 gives 9.
    private fun handleMute() {
        if (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            muteButton?.setImageDrawable(resources.getDrawable(R.drawable.ic_video_player_mute_on, null))
            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            AnalyticsManager.getInstance().trackAction("audio off", "nbcuots.videoplayercontrols")
        } else {
            muteButton?.setImageDrawable(resources.getDrawable(R.drawable.ic_video_player_mute_off, null))
            val volumeLevel = (audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6f).toInt()
            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI)
            AnalyticsManager.getInstance().trackAction("audio on", "nbcuots.videoplayercontrols")
        }
    }

    // Syncs the icon with the current stream volume, for example after the volume was changed
    // outside this view.
    fun updateMuteIcon() {
        if (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            muteButton?.setImageDrawable(resources.getDrawable(R.drawable.ic_video_player_mute_off, null))
        } else {
            muteButton?.setImageDrawable(resources.getDrawable(R.drawable.ic_video_player_mute_on, null))
        }
    }

    /**
     * Disables the player controls when an error has been set
     * through setErrorMode. Does nothing otherwise.
     */
    fun disablePlayerControls() {
        // Fullscreen, mute and options stay enabled, and nothing here re-enables controls once
        // they are off.
        if (isErrorOccurred) {
            shareButton?.setEnabled(false);
            closedCaptionButton?.setEnabled(false);
            pauseButton?.setEnabled(false);
            progressBar?.setEnabled(false);
        }
    }



    // Restarts the fade timeout after toggling so the new icon stays visible.
    private val pauseListener = View.OnClickListener {
        doPauseResume()
        show(DEFAULT_TIME_OUT)
    }

    private val fullscreenListener = OnClickListener { v ->
            AnalyticsManager.getInstance().trackAction("full screen", "nbcuots.videoplayercontrols")

            // Only phones change orientation here; the external listener is called on every
            // device.
            if (DeviceInfo.isDeviceAPhone(context)) {
                doToggleFullscreen()
            }
            externalFullScreenListener?.onClick(v)
            show(DEFAULT_TIME_OUT)
        }


    private val mShareListener = OnClickListener {
        externalShareListener?.onClick(it)
        show(DEFAULT_TIME_OUT)
    }

    // TransitionManager.go records the layout before applySet runs, so the constraint change
    // animates over 500 ms.
    private val optionsClickListener = OnClickListener {
        optionsLayout?.also {layout ->
            var set = ConstraintSet()
            set.clone(layout)

            val transition = AutoTransition()
            transition.setDuration(500L)
            TransitionManager.go(Scene(layout), transition)
            if (isOptionsMaximized) {
                isOptionsMaximized = false
                optionsDivider!!.setBackgroundColor(resources.getColor(R.color.transparent, null))
                set.clear(R.id.divider_options, ConstraintSet.END)
                show(DEFAULT_TIME_OUT)
            } else {
                // When expanded, the divider's end is tied to the options button's start and drawn
                // dark gray; collapsing clears that end constraint and makes the divider
                // transparent.
                isOptionsMaximized = true
                optionsDivider!!.setBackgroundColor(resources.getColor(R.color.ui_gray_dark, null))
                show(DEFAULT_TIME_OUT)
                set.clear(R.id.divider_options, ConstraintSet.END)
                set.connect(R.id.divider_options, ConstraintSet.END, R.id.options, ConstraintSet.START)
            }

            set.applyTo(layout);
        }
    }

    // isPauseButtonEnabled turns true only on a pause made here; the external listener is told
    // after the player state has changed.
    private fun doPauseResume() {
        if (player == null) {
            return
        }

        if (player!!.isPlaying) {
            player!!.pause()
            isPauseButtonEnabled = true

            AnalyticsManager.getInstance().trackAction("pause content", "nbcuots.videoplayercontrols")
        } else {
            isPauseButtonEnabled = false
            player!!.start()
            AnalyticsManager.getInstance().trackAction("play content", "nbcuots.videoplayercontrols")
        }

        onPauseResumeClickListener?.onPauseResumeClick()

        updatePausePlay()
    }

    private fun doToggleFullscreen() {
        if (player == null) {
            return
        }

        // Only requests landscape and never switches back; the context must be an Activity or this
        // cast throws.
        if (!DeviceInfo.isDeviceInLandscapeOrientation()) {
            (context as Activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }

        // Redraws the icon from isFullScreen, which this method doesn't change; setVideoMode does.
        updateFullScreen()
    }

    private val closedCaptionListener = OnClickListener { v ->
            doClosedCaption()
            externalClosedCaptionListener?.onClick(v)
            show(DEFAULT_TIME_OUT)
        }


    // The icon is read back from the player after the toggle, so it shows whatever state the
    // player reports.
    private fun doClosedCaption() {
        if (player == null) {
            return
        }

        // This method will either turn on or off closed caption based on the current state
        player?.toggleCC()

        // Update the closed caption button image once changed
        updateClosedCaption()
    }

    // FADE_OUT and SHOW_PROGRESS are the handler's message codes; DEFAULT_TIME_OUT is in
    // milliseconds.
    companion object {
        private const val DEFAULT_TIME_OUT = 5000
        private const val FADE_OUT = 1
        private const val SHOW_PROGRESS = 2

        private val LOG_TAG = VideoControllerView::class.java.simpleName
    }
}
