/*
 * Implements a media-controller overlay for a live player. setAnchorView inflates the control
 * layout and wires its click listeners. show then attaches this view full-size to the anchor,
 * redraws every button icon from the CPCHelper state and schedules an auto-hide through a message
 * handler. Button clicks and media keys toggle play/pause, mute, captions, full screen and an
 * options panel, log each action to analytics and restart the hide timer. Full screen changes the
 * hosting activity's window flags and system UI visibility, saving the earlier flags so leaving
 * can restore them. Until setPlayer is called, icon updates do nothing, keys are swallowed and
 * handler messages are ignored.
 */
package com.cylara.news.view

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintSet
import androidx.databinding.DataBindingUtil
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.TransitionManager

import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.databinding.TvePlayerControllerBinding
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.CPCHelper
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils

import java.lang.ref.WeakReference

class TveVideoControllerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

  /**
   * Receives true when show newly attaches the view and on each SHOW_PROGRESS message, and false
   * on FADE_OUT; calling hide directly does not notify it.
   */
  interface OnVisibilityChangedListener {
    fun onVisibilityChanged(videoControllerView: TveVideoControllerView?, isShowing: Boolean)
  }

  private val analyticsManager: AnalyticsManager = AnalyticsManager.getInstance()


  /**
   * Null until setAnchorView inflates the layout; the update methods check it, so calls made
   * before then change nothing.
   */
  private var binding: TvePlayerControllerBinding? = null
  private var cpcPlayer: CPCHelper? = null
  /**
   * The parent this view is added to; while it is null, show and hide leave the view hierarchy
   * untouched.
   */
  private var anchor: ViewGroup? = null
  /**
   * Handler() binds to the looper of the thread that constructs the view.
   */
  private val handler = MessageHandler(this)
  var isShowing = false
    private set
  private var visibilityListener: OnVisibilityChangedListener? = null
  var isOptionsMaximized = false
  /**
   * Set to true on every full-screen toggle and never reset in this class.
   */
  var isOverrideOrientation = false
  /**
   * Holds the system UI flags captured while not immersive, and restores them when full screen
   * ends.
   */
  private var defaultPlayerUIOptions = 0
  var optionsConstraintSet: ConstraintSet? = null

  /**
   * Kept separate from rootLayoutParams because this object lays out the view inside the anchor,
   * while that one lays out the root inside this view.
   */
  private val controllerLayoutParams: FrameLayout.LayoutParams by lazy {
    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  private val rootLayoutParams: FrameLayout.LayoutParams by lazy {
    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  /**
   * binding is only assigned by makeControllerView, so after XML inflation it is usually still
   * null and setAnchorView wires the controls later.
   */
  override fun onFinishInflate() {
    super.onFinishInflate()
    if (binding != null) {
      initControllerView(binding!!)
    }
  }

  /**
   * Icons only change if binding already exists; otherwise the next show() redraws them.
   */
  fun setPlayer(cpcHelper: CPCHelper) {
    this.cpcPlayer = cpcHelper
    updatePausePlay()
    updateFullScreen()
    updateClosedCaption()
  }

  /**
   * Each call inflates a fresh binding that replaces the previous controls.
   */
  fun setAnchorView(view: ViewGroup) {
    anchor = view
    makeControllerView()
  }

  private fun makeControllerView() {
    // attachToParent is false because initControllerView adds the root itself after clearing this
    // view.
    binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.tve_player_controller, this, false)
    initControllerView(binding!!)
  }

  /**
   * Runs on every new show as well, reassigning the same listeners and re-adding the root.
   */
  private fun initControllerView(binding: TvePlayerControllerBinding) {
    requestFocus()
    binding.cc.requestFocus()
    binding.cc.setOnClickListener(closedCaptionListener)

    binding.playPause.requestFocus()
    binding.playPause.setOnClickListener(playPauseListener)

    binding.options.requestFocus()
    binding.options.setOnClickListener(optionsClickListener)

    binding.groupPlayerHeader.requestFocus()
    binding.groupPlayerHeader.setOnClickListener(castClickListener)

    binding.sound.requestFocus()
    binding.sound.setOnClickListener(muteListener)

    binding.fullScreen.requestFocus()
    binding.fullScreen.setOnClickListener(fullscreenListener)

    // Removing the current child first detaches the root, since addView throws if the view already
    // has a parent.
    removeAllViews()
    addView(binding.root, rootLayoutParams)
  }

  /**
   * timeout is in milliseconds. With 0 no new hide is scheduled, but a FADE_OUT already queued is
   * not removed. The icon refresh and timer reset run on every call: show() at 0 ms and again at
   * 3000 ms hides at 8000 ms.
   */
  @JvmOverloads
  fun show(timeout: Int = DEFAULT_TIME_OUT) {
    if (!isShowing && anchor != null) {
      if (binding != null) {
        initControllerView(binding!!)
        binding!!.playPause.requestFocus()
      }
      // A view with an existing parent cannot be added to the anchor, so it is detached first.
      if (this.parent != null) {
        (this.parent as ViewGroup).removeView(this)
      }

      anchor!!.addView(this, controllerLayoutParams)
      isShowing = true
      if (visibilityListener != null) {
        visibilityListener!!.onVisibilityChanged(this, isShowing)
      }
    }
    updatePausePlay()
    updateFullScreen()
    updateClosedCaption()
    updateMuteUnmute()
    updateProviderLogo()
    showCastIcon()
    // Makes the handler report visibility true to the listener again, after the direct
    // notification above.
    handler.sendEmptyMessage(SHOW_PROGRESS)
    // removeMessages only affects queued messages, so the message obtained here survives the call
    // and is queued next.
    val msg = handler.obtainMessage(FADE_OUT)
    if (timeout != 0) {
      handler.removeMessages(FADE_OUT)
      handler.sendMessageDelayed(msg, timeout.toLong())
    }
  }

  /**
   * Only pending SHOW_PROGRESS messages are removed; a queued FADE_OUT still fires, calls hide
   * again and reports false.
   */
  fun hide() {
    if (anchor != null) {
      try {
        anchor!!.removeView(this)
        handler.removeMessages(SHOW_PROGRESS)
      } catch (ex: IllegalArgumentException) {
        Log.w(LOG_TAG, "already removed")
      }

      isShowing = false
    }
  }

  fun toggle() {
    if (isShowing) {
      hide()
    } else {
      show(DEFAULT_TIME_OUT)
    }
  }

  /**
   * Returns false so the trackball event is not consumed after the controller is shown.
   */
  override fun onTrackballEvent(ev: MotionEvent): Boolean {
    show(DEFAULT_TIME_OUT)
    return false
  }

  /**
   * With no player every key is consumed and nothing happens. isDown is true only for the first
   * ACTION_DOWN of a press, so repeats and key-ups are consumed without acting. Unlisted keys show
   * the controller on both down and up and continue normal dispatch.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val helper = cpcPlayer ?: return true

    val isDown = event.repeatCount == 0 && event.action == KeyEvent.ACTION_DOWN
    val keyCode = event.keyCode
    when (keyCode) {
      KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE -> {
        if (isDown) {
          doPauseResume()
          show(DEFAULT_TIME_OUT)
          if (binding != null && binding!!.playPause != null) {
            binding!!.playPause.requestFocus()
          }
        }
        return true
      }
      // PLAY acts only when paused, and STOP/PAUSE only when playing, so pressing one repeatedly
      // never flips the state back.
      KeyEvent.KEYCODE_MEDIA_PLAY -> {
        if (isDown && helper.isPaused()) {
          helper.playerResume()
          updatePausePlay()
          show(DEFAULT_TIME_OUT)
        }
        return true
      }
      KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
        if (isDown && !helper.isPaused()) {
          helper.playerPause()
          updatePausePlay()
          show(DEFAULT_TIME_OUT)
        }
        return true
      }
      // Back and menu are consumed here, so this view does not pass them on after hiding.
      KeyEvent.KEYCODE_BACK -> {
        if (isDown) {
          hide()
        }
        return true
      }
      KeyEvent.KEYCODE_MENU -> {
        if (isDown) {
          hide()
        }
        return true
      }
      else -> {
        show(DEFAULT_TIME_OUT)
        return super.dispatchKeyEvent(event)
      }
    }
  }

  /**
   * The analytics label names the action about to be performed and is sent before the player
   * changes state.
   */
  private fun doPauseResume() {
    cpcPlayer?.let {
      if (it.isPaused()) {
        analyticsManager.trackAction("live: play", TVE_EVERYWHERE)
        it.playerResume()
      } else {
        analyticsManager.trackAction("live: pause", TVE_EVERYWHERE)
        it.playerPause()
      }
    }
    updatePausePlay()
  }

  /**
   * Flips the player's full-screen flag and the window mode only; orientation and action bar are
   * left alone, unlike changeFullScreenMode.
   */
  fun doToggleFullScreen() {
    cpcPlayer?.let {
      isOverrideOrientation = true
      if (it.isFullScreen) {
        analyticsManager.trackAction("live: small screen", TVE_EVERYWHERE)
        it.isFullScreen = false
        showFullImmersiveMode(false)
      } else {
        analyticsManager.trackAction("live: full screen", TVE_EVERYWHERE)
        it.isFullScreen = true
        showFullImmersiveMode(true)
      }
    }
    updateFullScreen()
  }

  private fun doClosedCaption() {
    cpcPlayer?.let {
      if (it.isClosedCaptioningEnabled) {
        analyticsManager.trackAction("live: close captioning on", TVE_EVERYWHERE)
      } else {
        analyticsManager.trackAction("live: close captioning off", TVE_EVERYWHERE)
      }
      // Inverts whatever captioning flag the player currently reports.
      it.setClosedCaptionEnabled(!it.isClosedCaptioningEnabled)
    }
    updateClosedCaption()
  }

  private fun doMuteUnmute() {
    cpcPlayer?.let {
      if (it.isMuted()) {
        analyticsManager.trackAction("live: unmute", TVE_EVERYWHERE)
        it.unMute()
      } else {
        analyticsManager.trackAction("live: mute", TVE_EVERYWHERE)
        it.mute()
      }
    }
    updateMuteUnmute()
  }

  // Hides the controller on FADE_OUT and reports visibility on SHOW_PROGRESS
  private class MessageHandler(view: TveVideoControllerView) : Handler() {

    /**
     * A weak reference lets pending delayed messages avoid keeping a removed controller alive;
     * once it is collected, messages are dropped.
     */
    private val controllerViewRef: WeakReference<TveVideoControllerView?> = WeakReference(view)

    override fun handleMessage(msg: Message) {
      val view = controllerViewRef.get()
      // A FADE_OUT handled while there is no player is discarded, so it never hides the
      // controller.
      if (view?.cpcPlayer == null) {
        return
      }
      when (msg.what) {
        FADE_OUT -> {
          view.hide()
          if (view.visibilityListener != null) {
            view.visibilityListener!!.onVisibilityChanged(view, false)
          }
        }
        SHOW_PROGRESS -> {
          if (view.visibilityListener != null) {
            view.visibilityListener!!.onVisibilityChanged(view, true)
          }
        }
      }
    }
  }

  private fun updatePausePlay() {
    cpcPlayer?.let {
      val isPaused = it.isPaused()
      if (binding != null && binding!!.playPause != null) {
        // The icon shows the action a tap would take: play while paused, pause while playing.
        binding!!.playPause.setImageResource(if (isPaused) R.drawable.ic_video_player_play else R.drawable.ic_video_player_pause)
      }
    }
  }

  private fun updateFullScreen() {
    cpcPlayer?.let {
      val isFullScreen = it.isFullScreen
      if (binding != null && binding!!.fullScreen != null) {
        // The shrink icon appears while in full screen, the expand icon otherwise.
        binding!!.fullScreen.setImageResource(if (isFullScreen) R.drawable.ic_video_player_min else R.drawable.ic_video_player_max)
      }
    }
  }

  private fun updateClosedCaption() {
    cpcPlayer?.let {
      val isClosedCaptionEnabled = it.isClosedCaptioningEnabled
      if (binding != null && binding!!.cc != null) {
        binding!!.cc.setImageResource(if (isClosedCaptionEnabled) R.drawable.ic_video_player_cc_blue else R.drawable.ic_video_player_cc_white)
      }
    }
  }

  private fun updateMuteUnmute() {
    cpcPlayer?.let {
      val isMute = it.isMuted()
      if (binding != null && binding!!.sound != null) {
        binding!!.sound.setImageResource(if (isMute) R.drawable.ic_video_player_mute_on else R.drawable.ic_video_player_mute_off)
      }
    }
  }

  /**
   * Each control listener performs its action and then restarts the default hide timer.
   */
  private val muteListener = View.OnClickListener {
    doMuteUnmute()
    show(DEFAULT_TIME_OUT)
  }

  private val playPauseListener = View.OnClickListener {
    doPauseResume()
    show(DEFAULT_TIME_OUT)
  }

  private val fullscreenListener = View.OnClickListener {
    doToggleFullScreen()
    show(DEFAULT_TIME_OUT)
  }

  private val closedCaptionListener = View.OnClickListener {
    doClosedCaption()
    show(DEFAULT_TIME_OUT)
  }

  /**
   * Records analytics and restarts the timer; it performs no cast action itself.
   */
  private val castClickListener = View.OnClickListener {
    analyticsManager.trackAction("live: chromecast", TVE_EVERYWHERE)
    show(DEFAULT_TIME_OUT)
  }

  /**
   * Clones the current constraints of optionsLayout and starts a 500 ms AutoTransition on it. It
   * then edits and reapplies the constraints so the change animates. Maximizing colors the divider
   * and ties its end to the start of the options button; minimizing clears that end constraint and
   * makes the divider transparent.
   */
  private val optionsClickListener = View.OnClickListener {
    optionsConstraintSet = ConstraintSet()
    optionsConstraintSet?.clone(binding?.optionsLayout)
    val autoTransition = AutoTransition()
    autoTransition.duration = 500L
    val scene = Scene(binding?.optionsLayout as ViewGroup)
    TransitionManager.go(scene, autoTransition)
    if (isOptionsMaximized) {
      isOptionsMaximized = false
      binding?.dividerOptions?.setBackgroundColor(resources.getColor(R.color.transparent))
      optionsConstraintSet?.clear(R.id.divider_options, ConstraintSet.END)
      show(DEFAULT_TIME_OUT)
    } else {
      isOptionsMaximized = true
      binding?.dividerOptions?.setBackgroundColor(resources.getColor(R.color.ui_gray_dark))
      show(DEFAULT_TIME_OUT)
      optionsConstraintSet?.clear(R.id.divider_options, ConstraintSet.END)
      optionsConstraintSet?.connect(R.id.divider_options, ConstraintSet.END, R.id.options, ConstraintSet.START)
    }
    optionsConstraintSet?.applyTo(binding?.optionsLayout)
  }

  /**
   * The image is set only when the manifest, its logo base, the player and a selected mvpd all
   * exist; otherwise the previous image stays.
   */
  private fun updateProviderLogo() {
    val manifest: Manifest? = ManifestUtils.getInstance().manifest
    manifest?.let {
      it.tve?.cpcLogoBaseImageUrl?.let { base ->
        cpcPlayer?.let { helper ->
          helper.selectedMvpd?.let { mvpd ->
            val logo: String = base + "/" + mvpd.apploggedInImage_2x
            binding?.providerLogo?.setImageURI(logo)

          }
        }
      }
    }
  }

  /**
   * The route button ends up visible unless the manifest's tve section sets isChromeCastEnable, in
   * which case the early return leaves it gone.
   */
  private fun showCastIcon() {

    ManifestUtils.getInstance().manifest?.let {
      it.tve?.let { tve ->
        if (tve.isChromeCastEnable) {
          binding?.mediaRouteButton?.visibility = GONE
          return
        }
      }
    }
    binding?.mediaRouteButton?.visibility = VISIBLE
  }

  /**
   * Connection state picks a blue or white drawable, set as the route button's background.
   */
  fun updateCastIcon(isConnected: Boolean) {

    var chromeCast: Int = R.drawable.ic_video_player_chrome_cast_white

    if (isConnected) {
      chromeCast = R.drawable.ic_video_player_chrome_cast_blue
    }
    binding?.mediaRouteButton?.background = resources.getDrawable(chromeCast)

  }

  fun getChromeCastButton(): ViewGroup? {
    return binding?.optionsLayout
  }


  // to enable full screen
  private fun showFullImmersiveMode(isFullMode: Boolean) {

    // The cast requires the view's context to be an NbcActivity; any other context throws here.
    val activity: NbcActivity = context as NbcActivity

    val window = activity.window
    val decorView = window.decorView
    val uiOptions = decorView.systemUiVisibility
    // OR-ing IMMERSIVE_STICKY leaves uiOptions unchanged only if that flag is already set, which
    // is how the current immersive state is detected.
    val isImmersionMode = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY == uiOptions
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

    // Only a non-immersive state is saved, so repeated calls never overwrite the original flags
    // with immersive ones.
    if (!isImmersionMode) {
      defaultPlayerUIOptions = uiOptions
    }
    // Only entering from a non-immersive state adds the immersive flags. Every other call applies
    // the saved flags, with the fullscreen window flags left cleared above.
    val playUIOptions = if (isFullMode && !isImmersionMode) {
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    } else {
      defaultPlayerUIOptions
    }
    window.decorView.systemUiVisibility = playUIOptions

  }

  /**
   * Only the cc, play/pause, full-screen and sound buttons follow this flag.
   */
  override fun setEnabled(enabled: Boolean) {
    if (binding != null) {
      binding!!.cc.isEnabled = enabled
      binding!!.playPause.isEnabled = enabled
      binding!!.fullScreen.isEnabled = enabled
      binding!!.sound.isEnabled = enabled
    }
    super.setEnabled(enabled)
  }

  override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
    super.onInitializeAccessibilityEvent(event)
    // Reports this class name so accessibility services identify the view by its own type rather
    // than FrameLayout.
    event.className = TveVideoControllerView::class.java.name
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    info.className = TveVideoControllerView::class.java.name
  }


  fun setOnVisibilityChangedListener(listener: OnVisibilityChangedListener?) {
    visibilityListener = listener
  }

  /**
   * In portrait the action bar shows, and orientation locks to portrait when not playing or
   * follows the sensor when playing. In landscape the action bar hides and orientation follows the
   * sensor. The player's full-screen flag becomes !isPortrait. Nothing happens without a player.
   */
  fun changeFullScreenMode(isPortrait: Boolean, isPlaying: Boolean) {
    cpcPlayer?.let {
      val activity = context as NbcActivity

      if (isPortrait) {
        activity.supportActionBar!!.show()

        activity.requestedOrientation = if (!isPlaying) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR

      } else {
        activity.supportActionBar!!.hide()

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
      }

      it.isFullScreen = !isPortrait
      showFullImmersiveMode(!isPortrait)
      updateFullScreen()
    }
  }

  fun setShowTitle(title: String) {
    binding?.showTitle?.text = title
  }

  /**
   * Reads false when no player is set.
   */
  val isFullScreen: Boolean
    get() = cpcPlayer?.isFullScreen ?: false

  companion object {

    private val LOG_TAG = TveVideoControllerView::class.java.simpleName
    private const val DEFAULT_TIME_OUT = 5000 //5sec
    /**
     * FADE_OUT and SHOW_PROGRESS are distinct so that removeMessages on one code leaves the other
     * queued.
     */
    private const val FADE_OUT = 1
    private const val SHOW_PROGRESS = 2
    private const val TVE_EVERYWHERE = "app tv everywhere"

    /**
     * A single instance shared by all controllers, bound to the looper of the thread that
     * initializes the companion.
     */
    @JvmStatic
    val animationHandler = Handler()
  }

}
