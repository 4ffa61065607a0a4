/*
 * Plays FreeWheel pre-roll ads inside a parent NbcVideoLayout and hands playback back to that
 * layout's main video whenever no ad plays. playFWAd builds an ad request from the video, article
 * and section data, registers this view as the ad display base and submits it. The
 * request-complete listener then plays the pre-roll slots one at a time, and each slot-ended event
 * moves on to the next. Impression events toggle the control overlay, orientation listening,
 * isAdPlaying and comScore ad tracking, whose last reported state is kept in adVideoState.
 * stopVideo drops the ad context, so callbacks that arrive later no longer start the main video.
 */
package com.cylara.news.view

import android.content.Context
import android.media.AudioManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.NbcActivity
import com.cylara.news.activity.VideoDetailActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.Video
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.other.AudioFocusManager
import com.cylara.news.other.Global
import com.cylara.news.utils.AdUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.DescriptionTextViewModel

import tv.freewheel.ad.AdManager
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.IConstants.VideoState
import tv.freewheel.ad.interfaces.IEvent
import tv.freewheel.ad.interfaces.IEventListener
import tv.freewheel.ad.interfaces.ISlot
import tv.freewheel.ad.request.config.AdRequestConfiguration
import tv.freewheel.ad.request.config.CapabilityConfiguration
import tv.freewheel.ad.request.config.KeyValueConfiguration
import tv.freewheel.ad.request.config.SiteSectionConfiguration
import tv.freewheel.ad.request.config.VideoAssetConfiguration
import tv.freewheel.ad.request.config.utils.Size

/**
 * onVideoAdListener receives the play-button tap and the fullscreen toggle; the host decides what
 * resuming or changing mode means.
 */
class NbcVideoAdLayout(context: Context, private val onVideoAdListener: OnVideoAdListener) : FrameLayout(context) {

    /**
     * Shared instance; focus is requested before each ad request and again on resume.
     */
    private val audioFocusManager: AudioFocusManager
    /**
     * Set only in onAttachedToWindow, so playFWAd does nothing until this view is attached.
     */
    private var videoLayout: NbcVideoLayout? = null
    /**
     * Inflated in init, hidden until an ad impression starts, and raised above the other children
     * on every measure.
     */
    private var rootAdVideoController: View? = null

    private var adPlayButton: ImageButton? = null
    private var muteButton: ImageButton? = null
    /**
     * A new context is created on each playFWAd; null after stopVideo, and the listeners check for
     * null before acting.
     */
    private var fwAdContext: IAdContext? = null
    private var fwConstants: IConstants? = null
    private var descriptionTextViewModel: DescriptionTextViewModel? = null
    private var lcbViewModel: LiveStreamingVideoViewModel? = null
    /**
     * Together with the activity's pre-roll flag, this decides whether a TVE stream skips the ad.
     */
    private var isFromTve = false
    /**
     * True from an ad impression until its end or a pause; resumeVideo sets it again.
     */
    var isAdPlaying = false
    /**
     * Last state reported to comScore. Null means none has been reported for the current request,
     * which lets the first impression report PLAYING.
     */
    private var adVideoState: VideoState? = null

    /**
     * Pixel sizes from setFixedDimensions; converted to dp for the ad slot size and used by
     * onMeasure. Both stay 0 until that call.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var isFullscreen = false
    private var isFromWeatherForecast = false


    init {
        audioFocusManager = AudioFocusManager.getInstance(context)
        addVideoControllerForFWAd(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The cast throws if the parent is not an NbcVideoLayout.
        videoLayout = parent as NbcVideoLayout
    }

    fun playFWAd(video: Video?, article: Article?, itemModule: ItemModule?) {
        if (videoLayout == null) return

        // Activity-scoped ViewModel, so the pre-roll flag is shared with other views in the same
        // FragmentActivity.
        lcbViewModel = (context as FragmentActivity).run {
            ViewModelProvider(this)[LiveStreamingVideoViewModel::class.java]
        }
        val isPreRollPlayed = lcbViewModel?.isPreRollPlayed?.value ?: false

        // Missing ad inputs, or a TVE stream whose pre-roll already ran, skip the ad and start the
        // main video at once.
        if (video == null || video.videoAssetId == null || video.url == null || article == null || (isPreRollPlayed && isFromTve)) {
            videoLayout!!.playMainVideo()
            return
        }

        // Mark the description video as stopped and take audio focus before requesting the ad
        descriptionTextViewModel!!.isVideoPlaying().postValue(false)
        // If another app keeps audio focus, no ad is requested and the main video starts instead.
        if (audioFocusManager.requestAudioFocus(videoLayout!!.afChangeListener) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            videoLayout?.playMainVideo()
            return
        }

        val adManager = AdManager.getInstance(context.applicationContext)
        adManager.setNetwork(AdUtils.FW_NETWORK_ID)
        fwAdContext = adManager.newContext()
        fwConstants = fwAdContext?.constants
        // Reset so the first impression of this new request reports PLAYING to comScore.
        adVideoState = null

        // The site section comes from the article's module title for advanced tags, or from the
        // weather id. Otherwise it comes from the given item module, falling back to the article's
        // modules looked up in Global.
        val siteSectionId = when {
            videoLayout!!.isFromAdvancedTag -> {
                article.moduleTitle
            }
            isFromWeatherForecast -> {
                AdUtils.getFwSiteSectionIdForWeather(context)
            }
            else -> {
                var moduleTitle: String? = null
                itemModule?.let {
                    moduleTitle = AdUtils.getFwSiteSectionId(context, itemModule)
                    // Used when the passed module yields no section id.
                    if (moduleTitle == null) {
                        val itemModules: ItemModule? = Global.getInstance().getItemModulesForArticle(article)
                        moduleTitle = AdUtils.getFwSiteSectionId(context, itemModules)
                    }
                } ?: run {
                    val itemModules: ItemModule? = Global.getInstance().getItemModulesForArticle(article)
                    moduleTitle = AdUtils.getFwSiteSectionId(context, itemModules)
                }
                moduleTitle
            }
        }

        val leadMedia = article.leadMedia
        // The lead media's flag wins when lead media exists. For example, leadMedia.noPreRoll true
        // with article.noPreRoll false still picks the no-pre-roll fallback id; the article flag
        // is read only when leadMedia is null.
        val pageLevelId = if (leadMedia == null) {
            if (article.noPreRoll) AdUtils.FW_NO_PRE_ROLL_FALLBACK_ID else AdUtils.FW_FALLBACK_ID
        } else {
            if (leadMedia.noPreRoll) AdUtils.FW_NO_PRE_ROLL_FALLBACK_ID else AdUtils.FW_FALLBACK_ID
        }

        val siteSectionConfig = SiteSectionConfiguration(siteSectionId, IConstants.IdType.CUSTOM)
        siteSectionConfig.setNetworkId(AdUtils.FW_NETWORK_ID)

        val videoAssetConfig = VideoAssetConfiguration(video.videoAssetId, IConstants.IdType.CUSTOM, video.durationInSec, IConstants.VideoAssetDurationType.EXACT, IConstants.VideoAssetAutoPlayType.ATTENDED)
        videoAssetConfig.setNetworkId(AdUtils.FW_NETWORK_ID)
        videoAssetConfig.setFallbackId(pageLevelId.toString())

        // Slot size is in dp; it is 0 x 0 if setFixedDimensions has not been called.
        val adRequestConfiguration = AdRequestConfiguration(AdUtils.FW_AD_SERVER, AdUtils.FW_PLAYER_PROFILE, Size(DeviceInfo.getValuesInDp(videoWidth), DeviceInfo.getValuesInDp(videoHeight)))
        adRequestConfiguration.setSiteSectionConfiguration(siteSectionConfig)
        adRequestConfiguration.setVideoAssetConfiguration(videoAssetConfig)

        val zipCode = ManifestUtils.getInstance().getDefaultPostalCode(null).toString()
        // The key-value pairs below are sent with the request for targeting.
        val zipCodeKeyValue = KeyValueConfiguration("zipcode", zipCode)
        adRequestConfiguration.addKeyValueConfiguration(zipCodeKeyValue)

        val appBundleKeyValue = KeyValueConfiguration("appBundle", "com.nbcuni.telemundostation.chicago")
        adRequestConfiguration.addKeyValueConfiguration(appBundleKeyValue)

        val appId = ManifestUtils.getInstance().manifest.comScoreAppName
        val appIdKeyValue = KeyValueConfiguration("appStoreId", appId)
        adRequestConfiguration.addKeyValueConfiguration(appIdKeyValue)

        val sensitiveCategoryKeyValue = KeyValueConfiguration("sensitivecontent", article.sensitiveCategory)
        adRequestConfiguration.addKeyValueConfiguration(sensitiveCategoryKeyValue)

        // Turns on FreeWheel's video-view recording capability for this request.
        val capability = CapabilityConfiguration(fwConstants?.CAPABILITY_RECORD_VIDEO_VIEW(), IConstants.CapabilityStatus.ON)
        adRequestConfiguration.addCapabilityConfiguration(capability)

        // The context must be an NbcActivity here, not just a FragmentActivity.
        fwAdContext?.setActivity(context as NbcActivity)

        // Ad slots render into this FrameLayout.
        fwAdContext?.registerVideoDisplayBase(this)

        // Listeners are added before submitting, so the completion event cannot fire before they
        // exist.
        addFwEventListeners()

        fwAdContext?.submitRequestWithConfiguration(adRequestConfiguration, AdUtils.FW_AD_REQUEST_TIMEOUT)
    }

    private fun addFwEventListeners() {
        // Success is read as a string and parsed with toBoolean, so a missing key gives "null",
        // which counts as failure. On failure the main video starts unless stopVideo has already
        // cleared the context.
        fwAdContext?.addEventListener(fwConstants?.EVENT_REQUEST_COMPLETE(), object : IEventListener {
            override fun run(e: IEvent) {
                val type = e.type
                val data: HashMap<String, Any> = e.data
                val success = data[fwConstants!!.INFO_KEY_SUCCESS()].toString()
                if (fwConstants?.EVENT_REQUEST_COMPLETE() == type && success.toBoolean()) {
                    handleAdManagerRequestComplete()
                } else if (fwAdContext != null) {
                    videoLayout?.playMainVideo()
                }
            }
        })

        // Each registration gets its own AdEventListener; both route through adEventHandler, which
        // branches on the event type.
        fwAdContext?.addEventListener(fwConstants?.EVENT_AD_IMPRESSION(), AdEventListener())
        fwAdContext?.addEventListener(fwConstants?.EVENT_AD_IMPRESSION_END(), AdEventListener())
    }

    private inner class AdEventListener : IEventListener {
        override fun run(e: IEvent) {
            adEventHandler(e)
        }
    }

    private fun adEventHandler(e: IEvent) {
        when {
            // Event types are compared ignoring case.
            e.type.equals(fwConstants!!.EVENT_AD_IMPRESSION(), ignoreCase = true) -> {
                videoLayout?.onVideoProgress("adStart_shortform")
                descriptionTextViewModel?.isVideoPlaying()?.postValue(false)
                showAdController(true)
                videoLayout!!.orientationEventListener.enable()
                isAdPlaying = true
                // With several ads in one slot, adVideoState stays PLAYING between them, so only
                // the first impression reports. After a slot ends, COMPLETED lets the next slot
                // report again.
                if (adVideoState == null || adVideoState == VideoState.COMPLETED) {
                    makeComscoreAdCall(VideoState.PLAYING)
                }
                videoLayout!!.hideProgressBar()
            }
            e.type.equals(fwConstants!!.EVENT_AD_IMPRESSION_END(), ignoreCase = true) -> {
                videoLayout?.onVideoProgress("adEnd_shortform")
                showAdController(false)
                videoLayout!!.orientationEventListener.disable()
                isAdPlaying = false
                // Marks the pre-roll as played for a live stream, so the next playFWAd with
                // isFromTve goes straight to the main video.
                if (isFromTve && lcbViewModel?.liveStreamArticle != null) lcbViewModel!!.isPreRollPlayed.postValue(true)
            }
        }
    }

    /**
     * The state is stored before branching, so even states that send nothing still update
     * adVideoState.
     */
    private fun makeComscoreAdCall(adVideoState: VideoState) {
        this.adVideoState = adVideoState
        when (adVideoState) {
            // Starts a comScore ad session on the layout's metadata with clip length "0".
            VideoState.PLAYING -> {
                val comScoreMetadata: MutableMap<String, String> = videoLayout!!.getComScoreMetadata()
                comScoreMetadata[context.getString(R.string.key_comscore_clip_length)] = "0"
                videoLayout!!.streamingAnalytics.playVideoAdvertisement(comScoreMetadata, 211)
            }
            VideoState.PAUSED, VideoState.STOPPED, VideoState.COMPLETED -> {
                videoLayout!!.streamingAnalytics.stop()
            }
            else -> {
            }
        }
    }


    private fun handleAdManagerRequestComplete() {
        fwAdContext?.let { fwAdCtx ->
            val fwPreRollSlots = fwAdCtx.getSlotsByTimePositionClass(IConstants.TimePositionClass.PREROLL) as ArrayList<ISlot>

            fwAdCtx.addEventListener(fwConstants!!.EVENT_SLOT_ENDED(), object : IEventListener {
                override fun run(e: IEvent) {
                    if (fwAdContext == null) return

                    val data: HashMap<String, Any> = e.data
                    val slotCustomId = data[fwConstants!!.INFO_KEY_SLOT_CUSTOM_ID()] as String?
                    val slot = fwAdContext!!.getSlotByCustomId(slotCustomId)
                    // A slot that cannot be found, or a pre-roll slot, advances the sequence;
                    // slots of other time-position classes are ignored.
                    if (slot == null || slot.slotTimePositionClass == IConstants.TimePositionClass.PREROLL) {
                        if (adVideoState == VideoState.PLAYING) {
                            makeComscoreAdCall(VideoState.COMPLETED)
                        }
                        // FreeWheel's content state is set to paused before the next slot or the
                        // main video starts.
                        fwAdContext!!.setVideoState(VideoState.PAUSED)
                        playNextPreRoll(fwPreRollSlots)
                    }
                }
            })
            //play preroll
            playNextPreRoll(fwPreRollSlots)
        }
    }

    /**
     * Removes the head slot. If it has no ad instances, the sequence ends there and the main video
     * starts, even if later slots remain.
     */
    private fun playNextPreRoll(fwPreRollSlots: ArrayList<ISlot>) {
        if (!fwPreRollSlots.isEmpty()) {
            val nextSlot = fwPreRollSlots.removeAt(0)
            if (nextSlot.adInstances.isNotEmpty()) {
                nextSlot.play()
                descriptionTextViewModel?.isVideoPlaying()?.postValue(false)
                return
            }
        }
        // A null context means stopVideo ran, so the main video is not started from here.
        if (fwAdContext != null) {
            videoLayout!!.playMainVideo()
        }
    }

    /**
     * Forwards activity lifecycle changes to the ad context; both calls do nothing when no ad
     * context exists.
     */
    fun onPause() {
        fwAdContext?.setActivityState(IConstants.ActivityState.PAUSED)
    }

    fun onResume() {
        fwAdContext?.setActivityState(IConstants.ActivityState.RESUMED)
    }

    /**
     * Acts only on the first temporal slot and only when one exists. It reports PAUSED, shows the
     * play button and clears isAdPlaying.
     */
    fun pauseVideo() {
        if (fwAdContext != null) {
            if (fwAdContext!!.temporalSlots != null && !fwAdContext!!.temporalSlots.isEmpty()) {
                fwAdContext!!.temporalSlots[0].pause()
                makeComscoreAdCall(VideoState.PAUSED)
                fwAdContext!!.setVideoState(VideoState.PAUSED)
                updatePlayButton(false)
                isAdPlaying = false
            }
        }
    }

    fun resumeVideo() {
        if (fwAdContext != null) {
            if (fwAdContext!!.temporalSlots != null && !fwAdContext!!.temporalSlots.isEmpty()) {
                //to stop any audio of other application
                if (audioFocusManager.requestAudioFocus(videoLayout!!.afChangeListener) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Without focus the ad stays paused and no state changes.
                    return
                }
                fwAdContext!!.temporalSlots[0].resume()
                // PLAYING is reported only after a pause, so repeated resumes do not start new
                // comScore sessions.
                if (adVideoState == VideoState.PAUSED) {
                    makeComscoreAdCall(VideoState.PLAYING)
                }
                fwAdContext!!.setVideoState(VideoState.PLAYING)
                updatePlayButton(true)
                isAdPlaying = true
            }
        }
    }

    /**
     * The context is cleared even when no slot exists, which ends all further ad callbacks'
     * effects.
     */
    fun stopVideo() {
        if (fwAdContext != null) {
            if (fwAdContext!!.temporalSlots != null && !fwAdContext!!.temporalSlots.isEmpty()) {
                fwAdContext!!.temporalSlots[0].stop()
                makeComscoreAdCall(VideoState.STOPPED)
                fwAdContext!!.setVideoState(VideoState.STOPPED)
            }
        }
        fwAdContext = null
    }

    private fun addVideoControllerForFWAd(mContext: Context) {
        val inflater = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        // Inflated without attaching; addView at the end of this method adds it as a child.
        rootAdVideoController = inflater.inflate(R.layout.ad_video_controller_view, this, false)
        rootAdVideoController!!.visibility = GONE

        // The same activity-scoped ViewModel that playFWAd and the ad events use to mark the
        // description video as stopped.
        descriptionTextViewModel = (context as FragmentActivity).run {
            ViewModelProvider(this)[DescriptionTextViewModel::class.java]
        }

        muteButton = rootAdVideoController!!.findViewById(R.id.mute)
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The initial icon follows the music stream volume: 0 shows mute on, anything higher shows
        // mute off.
        val muteButtonResource = if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) R.drawable.ic_video_player_mute_on else R.drawable.ic_video_player_mute_off
        muteButton?.setImageDrawable(resources.getDrawable(muteButtonResource, null))
        muteButton?.requestFocus()
        muteButton?.setOnClickListener { view -> muteUnMuteFWAd(view as ImageButton) }

        adPlayButton = rootAdVideoController!!.findViewById(R.id.ad_play)
        adPlayButton?.setOnClickListener {
            // The host performs the resume; the button hides immediately.
            onVideoAdListener.onVideoResume()
            it.visibility = GONE
        }

        val adFullScreenButton = rootAdVideoController!!.findViewById<ImageButton>(R.id.full_screen)
        adFullScreenButton.setOnClickListener {
            //Change the image if the player is in full screen
            val adFullScreenButtonResource = if (isFullscreen) R.drawable.ic_video_player_max else R.drawable.ic_video_player_min
            adFullScreenButton.setImageDrawable(resources.getDrawable(adFullScreenButtonResource, null))
            // The icon is chosen from the old state, then the flag flips. For example, when not
            // fullscreen, the min icon is shown and the listener gets true.
            updateVideoMode(!isFullscreen)

            onVideoAdListener.onVideoModeChange(isFullscreen)
        }


        addView(rootAdVideoController)
    }

    private fun muteUnMuteFWAd(muteButton: ImageButton) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Toggles the device's music stream volume itself, not a volume for the ad only.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            //If Ad sound on, set mute icon and stop the sound.
            muteButton.setImageDrawable(resources.getDrawable(R.drawable.ic_video_player_mute_on, null))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            AnalyticsManager.getInstance().trackAction("audio off", "nbcuots.videoplayercontrols")
        } else {
            //If no sound, set unmute and play the sound
            muteButton.setImageDrawable(resources.getDrawable(R.drawable.ic_video_player_mute_off, null))
            // Unmuting restores 60% of the maximum; with a maximum of 15 this sets 9.
            val current = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6f).toInt()
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_SHOW_UI)
            AnalyticsManager.getInstance().trackAction("audio on", "nbcuots.videoplayercontrols")
        }
    }

    /**
     * layoutParams must already be FrameLayout.LayoutParams; the stored size feeds both the ad
     * request and onMeasure.
     */
    fun setFixedDimensions(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        val lp = layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.CENTER
        lp.height = height
        lp.width = width
        layoutParams = lp
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // On tablets in the detail screens, keep the fixed video size once the measured height matches it
        if (DeviceInfo.isDeviceATablet(context) && (context is VideoDetailActivity || context is ArticleDetailActivity)) {
            var width = measuredWidth
            var height = measuredHeight
            // The fixed size is applied only once the measured height equals videoHeight;
            // otherwise another layout pass is requested.
            if (height == videoHeight) {
                // With both stored values at 0, the measured size is kept as is.
                if (videoWidth != 0 || videoHeight != 0) {
                    width = videoWidth
                    height = videoHeight
                }
                setMeasuredDimension(width, height)
            } else {
                requestLayout()
            }
        }
        // Keeps the control overlay drawn above any other child views.
        rootAdVideoController?.bringToFront()
    }

    private fun showAdController(showAdController: Boolean) {
        rootAdVideoController?.visibility = if (showAdController) VISIBLE else GONE
    }

    private fun updatePlayButton(isVideoPlaying: Boolean) {
        if (isVideoPlaying) {
            adPlayButton?.visibility = GONE
        } else {
            adPlayButton?.visibility = VISIBLE
            // Focus moves to the play button so it can be reached without touch.
            adPlayButton?.requestFocus()
        }
    }

    /**
     * Only syncs the icon; the volume is not changed.
     */
    fun updateMuteButton(isAudioOn: Boolean) {
        val resId = if (isAudioOn) R.drawable.ic_video_player_mute_off else R.drawable.ic_video_player_mute_on
        muteButton?.setImageDrawable(resources.getDrawable(resId, null))
    }

    /**
     * Only stores the flag that the fullscreen button reads when choosing its icon.
     */
    fun updateVideoMode(fullscreen: Boolean) {
        isFullscreen = fullscreen
    }

    fun setIsFromWeatherForecast(isFromWeatherForecast: Boolean) {
        this.isFromWeatherForecast = isFromWeatherForecast
    }

    fun setIsFromTve(isFromTve: Boolean) {
        this.isFromTve = isFromTve
    }

    /**
     * Implemented by the host to react to the ad overlay's play and fullscreen buttons.
     */
    interface OnVideoAdListener {
        fun onVideoModeChange(isFullScreen: Boolean)

        fun onVideoResume()
    }
}
