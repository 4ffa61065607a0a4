/*
 * Lays the article image, the VideoView, the ad layer and a spinner on top of one another, and
 * runs playback through them. playVideo stores the video and passes it to the ad layer.
 * playMainVideo later gives the URL to the VideoView, whose prepared listener starts playback and
 * hides the image and the spinner. The view also serves as its own controller's player control and
 * as the ad layer's listener. The flags isMainVideoStarted, isPausedByApp and ccEnabled decide
 * what pause, resume and start act on. Full screen can be set by the controller button, the
 * orientation listener or the ad layer, and all three go through setFullscreen.
 */
package com.cylara.news.view

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.comscore.streaming.StreamingAnalytics
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.Video
import com.cylara.news.other.AudioFocusManager
import com.cylara.news.other.Launcher
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.viewmodel.DescriptionTextViewModel
import com.cylara.news.weather.VideoPlayerStateModel

/**
 * The app's video player: shows the article's image and a spinner until the video is known, plays
 * the pre-roll ad (through NbcVideoAdLayout) and then the video, with the playback controls on top.
 *
 * @param isTve true for the live TV free stream, which plays as a live video (no seeking)
 */
class NbcVideoLayout @JvmOverloads constructor(context: Context, private val isTve: Boolean = false) :
    FrameLayout(context), VideoControllerView.VideoPlayerControl, NbcVideoAdLayout.OnVideoAdListener {

    private val imageView = SimpleDraweeView(context)
    private val videoView = VideoView(context)
    private val progressBar = ProgressBar(context)
    /**
     * The ad layer gets this view as its OnVideoAdListener, so it calls back into
     * onVideoModeChange and onVideoResume.
     */
    private val adLayout = NbcVideoAdLayout(context, this)
    private val controller = VideoControllerView(context)
    private val audioFocusManager = AudioFocusManager.getInstance(context)

    private var article: Article? = null
    private var mainArticleContent: Article? = null
    private var itemModule: ItemModule? = null
    private var subSection: String? = null
    private var video: Video? = null
    private var videoModeChangeListener: OnVideoModeChangeListener? = null
    /**
     * Set only by the prepared listener and cleared by stopVideo, so captions cannot be switched
     * until the first prepare of each video.
     */
    private var mediaPlayer: MediaPlayer? = null

    private var isFeaturedTveClip = false
    private var isFromWeatherForecast = false
    private var isUnAuthenticatedStream = false
    private var keepAspectRatio = false
    /**
     * Zero means no cap; onMeasure reads it.
     */
    private var heightDiff = 0
    /**
     * False from playVideo until playMainVideo (with audio focus) or start() begins the main
     * video. While false, resumeVideo resumes the ad instead, and isPaused reports false.
     */
    private var isMainVideoStarted = false
    /**
     * Set only when pauseVideo paused a main video that was playing. resumeVideo restarts only in
     * that case, so a pause made by the user is left alone.
     */
    private var isPausedByApp = false
    /**
     * Not reset between videos; the prepared listener applies it to each new stream.
     */
    private var ccEnabled = false

    /** True when the video comes from a tag of its own (featured clips), not from an article list. */
    var isFromAdvancedTag = false
        private set

    var isFullscreen = false
        private set

    /** Comscore streaming measurement of the ads (and the video) of this player. */
    val streamingAnalytics = StreamingAnalytics()

    /**
     * Focus loss (a call, another app's audio) pauses playback; the user resumes it.
     */
    val afChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // AUDIOFOCUS_GAIN and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK match no branch, so nothing
            // restarts on its own when focus returns.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pauseVideo()
        }
    }

    /**
     * Enabled while an ad plays on a phone: turning the phone sideways makes the player full
     * screen, turning it back leaves full screen.
     */
    val orientationEventListener: OrientationEventListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN || !DeviceInfo.isDeviceAPhone(context)) {
                return
            }
            // Landscape is within 30 degrees of 90 or 270, and portrait is within 20 degrees of 0.
            // Readings in the gaps, such as 40 or 150, change nothing, so a phone held near a
            // boundary does not flip back and forth. For example, 85 enters full screen and 350
            // leaves it.
            val isLandscape = orientation in 60..120 || orientation in 240..300
            val isPortrait = orientation <= 20 || orientation >= 340
            if (isLandscape && !isFullscreen) {
                setFullscreen(true)
            } else if (isPortrait && isFullscreen) {
                setFullscreen(false)
            }
        }
    }

    /** True while the pre-roll ad plays. */
    val isAdPlaying: Boolean
        /**
         * Renamed on the JVM because the getter of this property would otherwise have the same
         * signature as the isAdPlaying() function below.
         */
        @JvmName("isAdPlayingNow") get() = adLayout.isAdPlaying

    init {
        // The opaque black shows around a video that does not fill the view.
        setBackgroundColor(0xFF000000.toInt())
        // Children are drawn in the order they are added, so the spinner is on top of the ad, the
        // ad on top of the video, and the video on top of the image.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(adLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The video stays hidden until playMainVideo or start() shows it; until then the image
        // shows through.
        videoView.visibility = View.INVISIBLE
        progressBar.visibility = View.GONE
        adLayout.setIsFromTve(isTve)

        // Runs once setVideoURI has prepared the stream. The player is kept first because
        // selectClosedCaptions reads its tracks, and captions are applied only after start. The
        // streaming measurement is stopped when the main video begins.
        videoView.setOnPreparedListener { player ->
            mediaPlayer = player
            progressBar.visibility = View.GONE
            imageView.visibility = View.GONE
            player.start()
            selectClosedCaptions()
            controller.show()
            descriptionTextViewModel?.isVideoPlaying()?.postValue(true)
            streamingAnalytics.stop()
        }
        // On completion, "end" is reported and audio focus is released, so other apps can play
        // again.
        videoView.setOnCompletionListener {
            onVideoProgress("end")
            descriptionTextViewModel?.isVideoPlaying()?.postValue(false)
            audioFocusManager.abandonAudioFocus(afChangeListener)
            controller.show(0)
        }
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not call the completion listener.
        videoView.setOnErrorListener { _, _, _ ->
            showError()
            true
        }

        controller.setVideoPlayerControl(this)
        controller.setAnchorView(this)
        controller.setFullScreenListener(OnClickListener { setFullscreen(!isFullscreen) })
        controller.setShareListener(OnClickListener {
            // The share button does nothing until setArticle has given an article.
            val shareArticle = article ?: return@OnClickListener
            Launcher.launchShareActivity(context as? Activity, shareArticle.title,
                    shareArticle.title + "\n" + shareArticle.shareURL)
        })
    }

    /**
     * Looked up on each access. ViewModelProvider returns the same instance for the same activity,
     * which is how the player and the description share it. When the context is not a
     * FragmentActivity, the value is null and every post is skipped.
     */
    private val descriptionTextViewModel: DescriptionTextViewModel?
        get() = (context as? FragmentActivity)?.let { ViewModelProvider(it)[DescriptionTextViewModel::class.java] }

    fun setIsFromAdvancedTag(isFromAdvancedTag: Boolean) {
        this.isFromAdvancedTag = isFromAdvancedTag
    }

    fun setIsFeaturedTveClip(isFeaturedTveClip: Boolean) {
        this.isFeaturedTveClip = isFeaturedTveClip
    }

    fun setIsFromWeatherForecast(isFromWeatherForecast: Boolean) {
        this.isFromWeatherForecast = isFromWeatherForecast
        adLayout.setIsFromWeatherForecast(isFromWeatherForecast)
    }

    fun setIsUnAuthenticatedStream(isUnAuthenticatedStream: Boolean) {
        this.isUnAuthenticatedStream = isUnAuthenticatedStream
    }

    /**
     * The article of the video; its image shows until playback starts.
     */
    fun setArticle(article: Article?) {
        this.article = article
        // The lead image is used unless it is null or empty; otherwise the thumbnail is used. For
        // example, a lead URL of "" falls back to the thumbnail.
        val image = article?.leadImageURL.takeUnless { it.isNullOrEmpty() } ?: article?.thumbnailImageURL
        imageView.setImageURI(image)
    }

    /** The article the video belongs to, when it plays inside another article's page. */
    fun setMainArticleContent(mainArticleContent: Article?) {
        this.mainArticleContent = mainArticleContent
    }

    fun setItemModule(itemModule: ItemModule?) {
        this.itemModule = itemModule
    }

    fun setSubSection(subSection: String?) {
        this.subSection = subSection
    }

    fun setVideoModeChangeListener(listener: OnVideoModeChangeListener?) {
        videoModeChangeListener = listener
    }

    /**
     * Height the screen keeps for its own views; the player never grows into it.
     */
    fun setHeightDiff(heightDiff: Int) {
        this.heightDiff = heightDiff
        // onMeasure caps the height with this value, so a new value needs a fresh measure.
        requestLayout()
    }

    /**
     * Keeps the player (and the image shown before playback) at 16:9.
     */
    fun setAspectImageViewAspectRatio() {
        // With keepAspectRatio set, onMeasure derives the height from the width even when the
        // parent gives an exact height.
        keepAspectRatio = true
        imageView.aspectRatio = ASPECT_RATIO
        requestLayout()
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Plays the pre-roll ad, if the ad server has one, then the video. A null video (not found, or
     * the request failed) shows the error state.
     */
    fun playVideo(video: Video?) {
        if (video == null || video.url.isNullOrEmpty()) {
            showError()
            return
        }
        this.video = video
        // Reset so that resumeVideo and isPaused treat the coming ad as the current playback.
        isMainVideoStarted = false
        adLayout.visibility = View.VISIBLE
        controller.setErrorMode(false)
        playType = if (AppSettings(context).isVideoAutoPlayEnabled) PLAY_TYPE_AUTO else PLAY_TYPE_CLICK
        // Here the ad layer takes over; the main video begins only through playMainVideo.
        adLayout.playFWAd(video, article, itemModule)
    }

    /**
     * Plays the video itself, after the ad or when there is none.
     */
    fun playMainVideo() {
        // Uses the video that playVideo stored. If playVideo never got one, this shows the error
        // state instead.
        val url = video?.url ?: run {
            showError()
            return
        }
        adLayout.visibility = View.GONE
        // When focus is refused, the URI is still set, but isMainVideoStarted stays false. A later
        // start() then marks the video as started and reports "start".
        if (audioFocusManager.requestAudioFocus(afChangeListener) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Without audio focus the video waits; the play button starts it.
            progressBar.visibility = View.GONE
            controller.show(0)
            videoView.setVideoURI(Uri.parse(url))
            return
        }
        // The spinner stays up until the prepared listener hides it.
        progressBar.visibility = View.VISIBLE
        videoView.visibility = View.VISIBLE
        isMainVideoStarted = true
        isPausedByApp = false
        videoView.setVideoURI(Uri.parse(url))
        // "start" is reported when the video is requested, before the stream has prepared.
        onVideoProgress("start")
    }

    /**
     * Reports a playback milestone (ad start and end, video start and end).
     */
    fun onVideoProgress(event: String) {
        // The title comes from the video, then the article, then "". For example, "end" with a
        // video titled "Storm" tracks "end: Storm".
        val title = video?.title ?: article?.title ?: ""
        AnalyticsManager.getInstance().trackAction("$event: $title", "video player")
    }

    /**
     * The measurement labels of the current video.
     */
    fun getComScoreMetadata(): MutableMap<String, String> {
        val metadata = HashMap<String, String>()
        val current = video
        // Each label falls back from the video to the article, and then to the literal "*null".
        metadata[KEY_CONTENT_ID] = current?.videoAssetId ?: article?.contentID ?: "*null"
        metadata[KEY_TITLE] = current?.title ?: article?.title ?: "*null"
        metadata[KEY_PROGRAM] = subSection ?: article?.sectionName ?: "*null"
        metadata[context.getString(R.string.key_comscore_clip_length)] =
                ((current?.durationInSec ?: 0.0) * 1000).toLong().toString()
        return metadata
    }

    fun pauseVideo() {
        // A playing ad takes priority. Only a main video that was actually playing sets
        // isPausedByApp.
        if (adLayout.isAdPlaying) {
            adLayout.pauseVideo()
        } else if (videoView.isPlaying) {
            videoView.pause()
            isPausedByApp = true
            descriptionTextViewModel?.isVideoPlaying()?.postValue(false)
        }
    }

    /**
     * Continues what pauseVideo paused; a video the user paused stays paused.
     */
    fun resumeVideo() {
        // The ad layer always gets onResume, even when the main video is the one resumed.
        adLayout.onResume()
        // The ad is resumed while the main video has not started and the ad layer is visible.
        // Otherwise the main video restarts only if pauseVideo paused it and the controller's
        // isPauseButtonEnabled is false.
        if (!isMainVideoStarted && adLayout.visibility == View.VISIBLE) {
            adLayout.resumeVideo()
        } else if (isPausedByApp && !controller.isPauseButtonEnabled) {
            // If focus is refused, isPausedByApp stays true, so a later resumeVideo tries again.
            if (audioFocusManager.requestAudioFocus(afChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                videoView.start()
                isPausedByApp = false
            }
        }
    }

    fun onPause() {
        adLayout.onPause()
        orientationEventListener.disable()
    }

    fun stopVideo() {
        adLayout.stopVideo()
        // Everything is reset, so the next playVideo starts from the ad again.
        videoView.stopPlayback()
        mediaPlayer = null
        isMainVideoStarted = false
        isPausedByApp = false
        orientationEventListener.disable()
        controller.hide()
        audioFocusManager.abandonAudioFocus(afChangeListener)
        descriptionTextViewModel?.isVideoPlaying()?.postValue(false)
    }

    fun exitFullScreen() {
        if (isFullscreen) {
            setFullscreen(false)
        }
    }

    /**
     * False before the main video starts, so an ad pause never counts as the video being paused.
     */
    fun isPaused(): Boolean = isMainVideoStarted && !videoView.isPlaying

    fun isAdPlaying(): Boolean = adLayout.isAdPlaying

    private fun setFullscreen(fullscreen: Boolean) {
        isFullscreen = fullscreen
        controller.setVideoMode(fullscreen)
        adLayout.updateVideoMode(fullscreen)
        val activity = context as? FragmentActivity
        if (activity != null) {
            if (DeviceInfo.isDeviceAPhone(activity)) {
                // On phones, the orientation is locked. Sensor landscape lets the user turn the
                // phone either way while in full screen.
                activity.requestedOrientation = if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // The same activity-scoped VideoPlayerStateModel is reached by anything else in the
            // activity that asks for it.
            ViewModelProvider(activity)[VideoPlayerStateModel::class.java].setPlayerFullScreen(fullscreen)
        }
        videoModeChangeListener?.onVideoModeChange(fullscreen)
        // onMeasure takes the plain full-screen path only while isFullscreen is true, so the view
        // is measured again.
        requestLayout()
    }

    private fun showError() {
        progressBar.visibility = View.GONE
        controller.setErrorMode(true)
        controller.disablePlayerControls()
        controller.show(0)
    }

    /** Shows or hides the captions track of the stream, if it has one. */
    private fun selectClosedCaptions() {
        // There is no player until the first prepare.
        val player = mediaPlayer ?: return
        try {
            val tracks = player.trackInfo
            // Every timed-text or subtitle track is selected when captions are on and deselected
            // when they are off; other tracks are left as they are.
            for (index in tracks.indices) {
                val type = tracks[index].trackType
                if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    if (ccEnabled) player.selectTrack(index) else player.deselectTrack(index)
                }
            }
        } catch (e: RuntimeException) {
            // The stream's tracks are not known yet or can't be switched.
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Taps during an ad do not bring up the controller. Every event is consumed, because
        // without consuming ACTION_DOWN the view would not receive the ACTION_UP.
        if (event.action == MotionEvent.ACTION_UP && !adLayout.isAdPlaying) {
            controller.show()
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The given spec is used in full screen, or when no sizing rule applies and the height is
        // already exact. Otherwise, a 1080-pixel width gives 1080 / (16 / 9) = 607 pixels. On a
        // 1000-pixel-tall device with heightDiff 200, a 2000-pixel width gives 1125, which is
        // capped to 800.
        if (isFullscreen || (!keepAspectRatio && heightDiff == 0 && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = (width / ASPECT_RATIO).toInt()
        if (heightDiff > 0) {
            height = minOf(height, DeviceInfo.getDeviceHeight() - heightDiff)
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onDetachedFromWindow() {
        // Stops sensor callbacks once the view has left the window.
        orientationEventListener.disable()
        super.onDetachedFromWindow()
    }

    // ------ VideoControllerView.VideoPlayerControl -----------------------------------------------

    override val isLiveVideo: Boolean
        get() = isTve

    override val isCCEnabled: Boolean
        get() = ccEnabled

    override fun toggleCC() {
        ccEnabled = !ccEnabled
        selectClosedCaptions()
    }

    /**
     * Captions are offered by the URL on the video, while selectClosedCaptions switches the tracks
     * inside the stream.
     */
    override fun hasClosedCaptions(): Boolean = !video?.textStreamUrl.isNullOrEmpty()

    override fun start() {
        // Nothing starts without audio focus. The first start after the ad, or after focus was
        // refused, marks the main video as started, shows it and reports "start"; later calls only
        // resume.
        if (audioFocusManager.requestAudioFocus(afChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (!isMainVideoStarted && video != null && adLayout.visibility == View.GONE) {
                progressBar.visibility = View.VISIBLE
                videoView.visibility = View.VISIBLE
                isMainVideoStarted = true
                onVideoProgress("start")
            }
            videoView.start()
            isPausedByApp = false
            descriptionTextViewModel?.isVideoPlaying()?.postValue(true)
        }
    }

    override fun pause() {
        videoView.pause()
        descriptionTextViewModel?.isVideoPlaying()?.postValue(false)
    }

    /**
     * The live stream reports a duration of 0 and ignores seeks, since it has no fixed length.
     */
    override fun getDuration(): Int = if (isTve) 0 else videoView.duration

    override fun getCurrentPosition(): Int = videoView.currentPosition

    override fun seekTo(pos: Int) {
        if (!isTve) {
            videoView.seekTo(pos)
        }
    }

    override fun isPlaying(): Boolean = videoView.isPlaying

    override fun getBufferPercentage(): Int = videoView.bufferPercentage

    override fun canPause(): Boolean = true

    override fun canSeekBackward(): Boolean = !isTve

    override fun canSeekForward(): Boolean = !isTve

    override fun getAudioSessionId(): Int = videoView.audioSessionId

    // ------ NbcVideoAdLayout.OnVideoAdListener ---------------------------------------------------

    override fun onVideoModeChange(isFullScreen: Boolean) {
        // Full-screen requests from the ad layer take the same path as the controller button and
        // the orientation listener.
        setFullscreen(isFullScreen)
    }

    override fun onVideoResume() {
        adLayout.resumeVideo()
    }

    interface OnVideoModeChangeListener {
        fun onVideoModeChange(isFullScreen: Boolean)
    }

    companion object {
        /**
         * Width divided by height, used by onMeasure and by the image.
         */
        private const val ASPECT_RATIO = 16f / 9f

        /**
         * Keys of the metadata map that getComScoreMetadata fills.
         */
        private const val KEY_CONTENT_ID = "ns_st_ci"
        private const val KEY_TITLE = "ns_st_ep"
        private const val KEY_PROGRAM = "ns_st_pr"

        private const val PLAY_TYPE_AUTO = "auto play"
        private const val PLAY_TYPE_CLICK = "click to play"

        /**
         * How the current video started (auto play or a tap), for the video analytics; screens
         * reset it when they close.
         */
        @JvmStatic
        var playType: String = "no play type"
    }
}
