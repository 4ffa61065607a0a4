/*
 * Runs the live TV screen, which plays either a provider-authenticated stream through the shared
 * cpcHelper or, when isCustomPlayer is true, a live-stream article in an NbcVideoLayout until that
 * article's end time. onCreate chooses the path, and onViewCreated starts it. The authenticated
 * path loads config, then checks location permission, then authentication, then playPlayer, then
 * the station check, then the program info. Every step posts an Int state to the activity-scoped
 * TveViewModel. updateUi turns that state into a child of the playerWindow flipper (loading,
 * error, player or slate). The layout methods move playerWindow between the root and
 * scrollContainer with ConstraintSets when orientation or full-screen mode changes.
 */
package com.cylara.news.tve

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ViewFlipper

import androidx.constraintlayout.widget.ConstraintSet
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.cylara.cpc.auth.CPAuthManager
import com.cylara.cpc.auth.clientless.RegCodeObject
import com.cylara.cpc.core.CPCController
import com.cylara.cpc.core.ConfigLoaderListener
import com.cylara.cpc.core.entitledmetadata.CloudPathGeoStationEntitlement
import com.cylara.cpc.core.entitledmetadata.CloudPathProgramMetadata
import com.cylara.cpc.core.entitledmetadata.CloudPathUserEntitlement
import com.cylara.cpc.core.model.MVPD
import com.cylara.cpc.core.network.response.ConfigError
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.conversions.TveFunnelAction
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.FragmentTveBinding
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.model.Article
import com.cylara.news.model.Video
import com.cylara.news.model.tve.cta.CtaMetaData
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.other.AudioFocusManager
import com.cylara.news.other.CPCHelper
import com.cylara.news.other.LocationHelper
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.settings.AppSettings
import com.cylara.news.tve.cta.CtaDisplayer
import com.cylara.news.tve.dai.DaiData
import com.cylara.news.tve.dai.ViewAdvertisementDialog
import com.cylara.news.tve.featuredclips.FeaturedClipsFragment
import com.cylara.news.tve.login.TveLoginActivity
import com.cylara.news.tve.schedule.TveScheduleFragment
import com.cylara.news.tve.schedule.TveScheduleViewModel
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.utils.PermissionUtils
import com.cylara.news.utils.Toast
import com.cylara.news.view.NbcVideoLayout
import com.cylara.news.view.TveVideoControllerView
import com.cylara.news.weather.VideoPlayerStateModel

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each implemented callback feeds back into the same state flow: station results, audio focus,
 * full-screen changes of the custom player, error-screen buttons, touches on the controller
 * overlay and permission results.
 */
class TveFragment : NbcFragment(), CPCController.checkStation,
    AudioManager.OnAudioFocusChangeListener, NbcVideoLayout.OnVideoModeChangeListener,
    TveErrorViewModel.ErrorListener,
    View.OnTouchListener,
    PermissionUtils.PermissionListener {
    /**
     * Inflated in onCreateView, so anything that reads it, including the lazy ctaHandler, must run
     * after that.
     */
    internal lateinit var binding: FragmentTveBinding
    /**
     * Fetched from the activity's ViewModelProvider, so it is the same instance other fragments of
     * that activity get.
     */
    private lateinit var videoPlayerStateModel: VideoPlayerStateModel

    /**
     * Assigned only by initiateLiveTv, which onCreate skips for the custom player; hasAudioFocus
     * and stopPlayer therefore test isInitialized before using it.
     */
    internal lateinit var audioFocusManager: AudioFocusManager
    /**
     * Assigned in onCreate only when an activity is present; the auth callbacks below write its
     * isTveAuthenticated flag, which onCreate reads again on the next creation.
     */
    private lateinit var appSettings: AppSettings

    /**
     * Created per view in onViewCreated and unregistered in onDestroyView; the isInitialized check
     * there covers a view that never got this far.
     */
    internal lateinit var cpcEventManager: CpcEventManager

    /**
     * Lazy because it needs binding.liveTvController; initControllerView also hands it to the
     * controller as the visibility listener, so the CTA reacts to the overlay showing and hiding.
     */
    private val ctaHandler: CtaDisplayer by lazy { CtaDisplayer(binding.liveTvController) }

    /**
     * Activity-scoped, so the player state, CTA data and once-only analytics flag survive view
     * recreation.
     */
    private val tveViewModel by lazy {
        ViewModelProvider(activity!!)[TveViewModel::class.java]
    }

    /**
     * Built directly instead of through a provider, so a new instance comes with each fragment
     * instance; the error layout binds to it in onViewCreated.
     */
    private val tveErrorViewModel by lazy { TveErrorViewModel(context!!) }

    /**
     * Created on first use; initControllerView anchors it to liveTvController and attachChromeCast
     * reads its cast button.
     */
    private val controllerView by lazy { TveVideoControllerView(activity!!) }

    /**
     * Full-screen flag of the custom player only, set by onVideoModeChange; the authenticated path
     * reads cpcHelper.isFullScreen instead.
     */
    private var isFullScreen = false
    /**
     * Reused buffer that getRealSize fills in updateParentHeight.
     */
    private var realDisplaySize = Point()

    /**
     * True on devices not above a 7-inch tablet; handhelds react to rotation by locking
     * orientation and toggling full screen, while larger screens rebuild the layout in
     * updateLayout.
     */
    private val isHandheld by lazy { !DeviceInfo.isAbove7inchTablet(activity) }

    /**
     * Enabled only while a stream is shown (showPlayer, or onResume when already playing) and
     * disabled in onPause on handhelds.
     */
    private val liveTvOrientationListener by lazy { LiveTvOrientationListener(nbcActivity!!) }

    private lateinit var tveScheduleViewModel: TveScheduleViewModel

    /**
     * Set once the user acts on a location prompt. onResume then rechecks when no system dialog is
     * pending, which covers returning from the location settings screen, and onNotAuthenticated
     * opens the login flow instead of showing the log-in error.
     */
    private var isLocationAccessRequested = false
    /**
     * Set by onLoginAfterFreeLiveStream after the free stream ended; it picks the _LCB_ON
     * permission error, adds an analytics action and, like the field above, makes
     * onNotAuthenticated go straight to login.
     */
    private var isLoginAfterLcbLiveStreaming = false
    /**
     * Process-wide helper shared with CpcEventManager and the controller view; player, provider
     * and full-screen state live there and not in this fragment.
     */
    private val cpcHelper: CPCHelper = CPCHelper.instance
    /**
     * Exists only while the custom player is attached; the close-button observer and
     * onBroadcastOver remove it from liveTvFrame and null it.
     */
    private var nbcVideoLayout: NbcVideoLayout? = null
    /**
     * Activity-scoped source of the live-stream article, its module list, the custom-player
     * decision and the close, pre-roll and finished LiveData.
     */
    private val lcbArticleViewModel by lazy {
        ViewModelProvider(activity!!)[LiveStreamingVideoViewModel::class.java]
    }
    private val analyticsManager: AnalyticsManager = AnalyticsManager.getInstance()

    /**
     * True while the system permission dialog may still answer, so onResume does not rerun the
     * check before onPermissionGranted or onPermissionDenied arrives; false when the settings
     * screen was opened instead.
     */
    private var permissionRequested = false
    /**
     * Chosen once in onCreate; onBroadcastOver sets it back to false, so every later call
     * (showPlayer, pausePlayer, stopPlayer, layout code) takes the authenticated path.
     */
    private var isCustomPlayer = false
    /**
     * Kept as one instance so that removeCallbacks in onDestroyView matches the exact runnable
     * posted in handleLiveStreamOver.
     */
    private val broadcastOverRunnable = Runnable { onBroadcastOver() }


    companion object {
        /**
         * Request code that onActivityResult matches for the login screen's result.
         */
        private val TVE_LOGIN_ACTIVITY = 1000
        val LOG_TAG: String = TveFragment::class.java.simpleName
        /**
         * Child indexes of the playerWindow ViewFlipper; displayedChild uses them as positions, so
         * they must follow the child order in that flipper.
         */
        private val VIEW_LOADING = 0
        private val VIEW_ERROR = 1
        private val VIEW_PLAYER = 2
        private val VIEW_NOT_IN_AUTO_PLAY = 3

        /**
         * Handler() binds to the looper of the thread that first initializes the companion object,
         * and delayed runnables run there.
         */
        private val handler = Handler()
        const val DAI_AD_REQUEST: Int = 400

        @JvmStatic
        fun newInstance() = TveFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Written to the shared helper before any player setup, so later helper calls see the
        // device type.
        cpcHelper.deviceIsaPhone = DeviceInfo.isDeviceAPhone(context)

        // Without an activity none of the fields below is assigned, and the lateinit ones stay
        // unset.
        if (activity != null) {
            tveScheduleViewModel = ViewModelProvider(activity!!)[TveScheduleViewModel::class.java]
            videoPlayerStateModel = ViewModelProvider(activity!!)[VideoPlayerStateModel::class.java]
            appSettings = AppSettings(context!!)
            // No lead media leaves isCustomPlayer false, so the screen takes the authenticated
            // path.
            val leadMedia = lcbArticleViewModel.liveStreamArticle?.leadMedia
            if (leadMedia != null) {
                // The decision combines the stored authentication flag with the article's lead
                // media, and it stays fixed until onBroadcastOver clears it.
                isCustomPlayer =
                    lcbArticleViewModel.isCustomPlayer(
                        AppSettings(context!!).isTveAuthenticated, leadMedia
                    )
            }
            // Audio focus is only managed for the authenticated player; the custom path leaves
            // audioFocusManager uninitialized.
            if (!isCustomPlayer) initiateLiveTv()
        }
    }

    private fun initiateLiveTv() {
        if (activity != null) {
            // Also called from onLoginAfterFreeLiveStream, which is how a fragment that started on
            // the custom path gets its focus manager.
            audioFocusManager =
                AudioFocusManager.getInstance(activity!!.application)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_tve, container, false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound before any state is posted, so the error layout is wired up when the first error
        // message is set.
        binding.errorLayout.tveErrorViewModel = tveErrorViewModel
        // playerUiState is LiveData, so this value reaches uiStateObserver as the current value
        // once initObservers registers it below.
        tveViewModel.setPlayerUiState(TveViewModel.STATE_LOADING)

        val context = activity!!
        // Needs the non-null activity taken just above; it registers receivers here, and
        // onDestroyView unregisters them.
        cpcEventManager = CpcEventManager(context, cpcHelper, tveViewModel)
        cpcEventManager.registerCPCEventReceivers()

        // The schedule is always attached; featured clips may be skipped, see
        // attachFeaturedClipsFragment.
        attachTveScheduleFragment()
        attachFeaturedClipsFragment()

        tveErrorViewModel.errorListener = this
        binding.liveTvController.setOnTouchListener(this)
        // Sets the first layout for the current orientation; on handhelds updateLayout only
        // refreshes the parent height.
        updateLayout(DeviceInfo.isDeviceInLandscapeOrientation(context))

        initObservers()
        // Reading the cast button creates the lazy controllerView if initControllerView has not
        // done so yet.
        attachChromeCast()

        if (!isCustomPlayer) {
            initControllerView()
            loadCpcConfig()
        } else {
            // The manifest flag decides whether the custom player starts at once or waits behind a
            // tap-to-play slate.
            val autoPlay =
                ManifestUtils.getInstance().manifest.tve.isLiveTvAutoPlay
            if (autoPlay) attachNbcVideoPlayer()
            else addUnauthenticatedSlate()

            // Observed with the fragment as owner, not viewLifecycleOwner, so the subscription
            // lasts until the fragment is destroyed.
            lcbArticleViewModel.isCloseButtonClicked
                .observe(this, closeButtonClickObserver)

        }
    }

    private fun addUnauthenticatedSlate() {
        // Shows the slate child and posts a state whose observer, through onAutoPlayEnable, fills
        // in the slate text.
        binding.playerWindow.displayedChild = VIEW_NOT_IN_AUTO_PLAY
        tveViewModel.setPlayerUiState(TveViewModel.STATE_NOT_IN_AUTO_PLAY)
        // A tap switches to the playing state, swaps the article container for the live frame and
        // attaches the player; the same listener goes on the image, container and text so a tap on
        // any of them starts playback.
        val onClickListener = View.OnClickListener {
            tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYING)
            binding.liveTvContainer.visibility = View.VISIBLE
            binding.articlePlayerContainer.visibility = View.GONE
            attachNbcVideoPlayer()
        }
        binding.articleImage.setOnClickListener(onClickListener)
        binding.articlePlayerContainer.setOnClickListener(onClickListener)
        binding.articleImage.setOnClickListener(onClickListener)
        binding.slateText.setOnClickListener(onClickListener)
    }

    private fun attachFeaturedClipsFragment() {
        // For one brand the method returns before the container is made visible, so it keeps its
        // visibility from the layout.
        if (NbcNews.isTelemundo()) return
        binding.featuredClips.visibility = View.VISIBLE
        // replace, rather than add, leaves a single child fragment in the container even if this
        // runs again.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.featuredClips, FeaturedClipsFragment.newInstance(false)).commit()
    }

    private fun attachTveScheduleFragment() {
        binding.tvSchedule.visibility = View.VISIBLE
        // The brand flag and isCustomPlayer are passed as they stand at attach time; a later
        // change of isCustomPlayer does not reach this schedule instance.
        childFragmentManager
            .beginTransaction()
            .replace(
                R.id.tvSchedule,
                TveScheduleFragment.newInstance(NbcNews.isTelemundo(), isCustomPlayer)
            )
            .commit()
    }

    private fun initControllerView() {
        // Anchors the overlay to liveTvController, routes its visibility changes to the CTA
        // handler and gives it cpcHelper as the player it controls; onLoginAfterFreeLiveStream
        // runs this again when switching paths.
        controllerView.apply {
            setAnchorView(binding.liveTvController)
            setOnVisibilityChangedListener(ctaHandler)
            setPlayer(cpcHelper)
        }
    }

    private fun initObservers() {

        // Every observer uses viewLifecycleOwner, so the observers are removed with the view and
        // added again for each new view.
        tveViewModel.apply {
            playerUiState.observe(
                viewLifecycleOwner,
                uiStateObserver
            )
            isCtaVisible.observe(
                viewLifecycleOwner,
                ctaVisibilityObserver
            )
            programInfo.observe(
                viewLifecycleOwner,
                programInfoObserver
            )

            chromecastStatus.observe(
                viewLifecycleOwner,
                chromecastObserver
            )
            daiClickLiveData.observe(viewLifecycleOwner, daiObserver)
        }
    }

    private fun loadCpcConfig() {
        if (activity != null) {
            // Also run again from onRetry on a config error; on success the flow moves on to the
            // location check.
            cpcHelper.loadCPCConfig(activity!!, object : ConfigLoaderListener {
                override fun onSuccess() {
                    checkLocationPermission()
                }

                override fun onError(configError: ConfigError) {
                    // updateUi maps the config error state to the config error message.
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_CONFIG_ERROR)
                }
            })
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Only ACTION_DOWN toggles, so one tap shows or hides the overlay once; returning true
        // consumes the whole gesture, so views under the controller never receive it.
        if (event.action == MotionEvent.ACTION_DOWN) {
            controllerView.toggle()
        }
        return true
    }

    override fun onPermissionGranted(permission: String) {
        // Marks the prompt as user-driven, so an unauthenticated result then opens login instead
        // of only showing the log-in error.
        isLocationAccessRequested = true
        checkLocationPermission()
    }

    override fun onPermissionDenied(permission: String, isDeniedPermanently: Boolean) {
        // The permission error shows every time; a permanent denial also opens a dialog whose
        // callback sends the user to the app's system settings when it returns caller id 101.
        tveViewModel.setPlayerUiState(TveViewModel.STATE_LOCATION_PERMISSION_ERROR)
        if (isDeniedPermanently) {
            PermissionUtils.showPermissionDeniedDialog(
                activity, Manifest.permission.ACCESS_FINE_LOCATION, childFragmentManager
            ) { callerId: Int, response: Boolean, parameter: Any? ->
                if (callerId == 101) {
                    PermissionUtils.startInstalledAppDetailsActivity(activity)
                }
            }
        }
    }

    /**
     * Decides the next screen. With no permission it shows a permission error (the _LCB_ON variant
     * after a free stream). With location services off it shows the access error. Otherwise it
     * shows loading and asks the helper about authentication. Example: permission granted,
     * services on, a valid MVPD: selectedMvpd is stored, the flag is set to true and playPlayer
     * starts the stream.
     */
    private fun checkLocationPermission() {
        // A detached fragment has no context, so the check quietly stops.
        val context = context ?: return
        if (!LocationHelper.hasLocationPermission(context))
            if (isLoginAfterLcbLiveStreaming) tveViewModel.setPlayerUiState(TveViewModel.STATE_LOCATION_PERMISSION_ERROR_LCB_ON)
            else {
                tveViewModel.setPlayerUiState(TveViewModel.STATE_LOCATION_PERMISSION_ERROR)
            }
        else if (!LocationHelper.isLocationServicesEnabled(context))
            tveViewModel.setPlayerUiState(TveViewModel.STATE_LOCATION_ACCESS_ERROR)
        else {

            showLoading()
            if (isLoginAfterLcbLiveStreaming)
                AnalyticsManager.getInstance()
                    .trackAction("tve_unauthenticated_stream_end_continue", "tve_unauthenticated_stream")
            cpcHelper.checkAuthenticationStatus(
                object : CPAuthManager.CheckAuthenticationStatusCallback {
                    override fun onAuthenticated(mvpd: MVPD?) {
                        // An MVPD the view model marks invalid clears the stored flag and starts a
                        // logout followed by a fresh playback attempt, which asks for
                        // authentication again.
                        val authInvalid = tveViewModel.isInvalid(mvpd)
                        if (authInvalid) {
                            appSettings.isTveAuthenticated = false
                            logoutAndStartAuthenticationAgain()
                        } else {
                            cpcHelper.selectedMvpd = mvpd
                            appSettings.isTveAuthenticated = true
                            playPlayer()
                        }
                    }

                    override fun onNotAuthenticated(error: String?) {
                        appSettings.isTveAuthenticated = false
                        // User-driven flows go straight to login; both flags are then cleared, so
                        // the next unauthenticated result only shows the log-in error screen.
                        if (isLocationAccessRequested || isLoginAfterLcbLiveStreaming) {
                            launchMvpdScreen()
                            isLocationAccessRequested = false
                            isLoginAfterLcbLiveStreaming = false
                        } else tveViewModel.setPlayerUiState(TveViewModel.STATE_UNAUTHENTICATED)
                    }
                })
        }
    }

    override fun onRequestLocationPermission() {
        // Returns without changing state when detached.
        val context = context ?: return
        analyticsManager.trackAction("live tv: allow location access", "app tv everywhere")
        showLoading()
        // Both flags are set before the system dialog opens, so onResume, which runs when the
        // dialog closes, skips the recheck while permissionRequested is still true.
        isLocationAccessRequested = true
        permissionRequested = true
        // When permission is already held, the flow skips the dialog and goes straight to the
        // check.
        if (!LocationHelper.hasLocationPermission(context))
            requestTveLocationPermission(this)
        else checkLocationPermission()
    }

    override fun onRequestLocationAccess() {
        // Returns without changing state when detached.
        val context = context ?: return

        showLoading()
        isLocationAccessRequested = true
        // permissionRequested is false here, so when the user comes back from the settings screen,
        // onResume sees isLocationAccessRequested and reruns the check.
        permissionRequested = false
        if (!LocationHelper.isLocationServicesEnabled(context))
            openSettings()
        else
            checkLocationPermission()
    }

    private fun openSettings() {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    override fun onLogin() {
        // Records the login tap before starting playback; playPlayer's authentication request then
        // opens the login screen.
        analyticsManager.trackAction(
            "live tv:login", "app tv everywhere"
        )
        launchMvpdScreen()
    }

    /**
     * Moves a fragment that ran the free stream onto the authenticated path: it creates the focus
     * manager and controller overlay that were skipped earlier, then reruns the location and
     * authentication checks with the after-stream flag set.
     */
    override fun onLoginAfterFreeLiveStream() {
        analyticsManager.trackAction(
            "live tv:login", "app tv everywhere"
        )
        showLoading()
        initiateLiveTv()
        initControllerView()
        isLoginAfterLcbLiveStreaming = true
        checkLocationPermission()
    }

    /**
     * Shows loading and calls playPlayer; the login screen appears only when the helper reports
     * onAuthenticationRequested.
     */
    private fun launchMvpdScreen() {
        showLoading()
        playPlayer()
    }

    override fun onAutoPlayEnable() {
        // Shows the slate and fills its text with the market name from the error view model.
        binding.playerWindow.displayedChild = VIEW_NOT_IN_AUTO_PLAY
        binding.articlePlayerContainer.visibility = View.VISIBLE
        binding.slateText.text =
            getString(R.string.slate_text, tveErrorViewModel.getMarketName())
    }

    /**
     * A config error reloads the config. Otherwise playback is retried only when the current state
     * is STATE_PLAYER_ERROR; in any other state the flipper stays on loading until a new state is
     * posted.
     */
    override fun onRetry(errorState: TveErrorMessage) {
        showLoading()
        if (errorState === TveErrorMessage.CONFIG_ERROR) {
            loadCpcConfig()
        } else {
            val value = tveViewModel.playerUiState.value
            if (value == TveViewModel.STATE_PLAYER_ERROR)
                playPlayer()
        }
    }

    /**
     * Runs when the scheduled end time passes, or when the article's lead media is no longer in
     * the live context bar. It posts the log-in-after-stream state, tears down the custom player
     * and tells the shared view model the free stream finished.
     */
    private fun onBroadcastOver() {
        tveViewModel.setPlayerUiState(TveViewModel.STATE_UNAUTHENTICATED_LCB_ON)
        analyticsManager.trackAction(
            "tve_unauthenticated_stream_end",
            "tve_unauthenticated_stream"
        )
        // removeView is reached only with a live layout; the stop call below is null-safe on its
        // own.
        if (nbcVideoLayout != null)
            binding.liveTvFrame.removeView(nbcVideoLayout)
        nbcVideoLayout?.stopVideo()
        // postValue is used, and the view model's observers get the update on the main thread.
        lcbArticleViewModel.isPreRollPlayed.postValue(false)
        lcbArticleViewModel.isFreeLiveStreamFinished.postValue(true)
        nbcVideoLayout = null
        // From here on, lifecycle and layout methods take the authenticated path, so
        // onLoginAfterFreeLiveStream can start the provider stream.
        isCustomPlayer = false

    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Gain resumes only while the fragment is user-visible; permanent or transient loss
        // pauses. Any other value, such as ducking, is ignored.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN ->
                if (userVisibleHint)
                    resumePlayer()
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pausePlayer()
        }
    }

    private fun hasAudioFocus(): Boolean {
        // Requests focus on every call; false when the manager was never created, which is the
        // case on the custom path.
        return ::audioFocusManager.isInitialized && audioFocusManager.requestAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun playPlayer() {
        // Does nothing on the custom path. A null currentChannel or eventId throws at the !! and
        // ends in the catch below, which shows the player error.
        try {
            Log.d(LOG_TAG, "calling cpc playVideo()")
            if (!isCustomPlayer) {
                // The render target is set before playVideo, so the stream draws into liveTvFrame.
                cpcHelper.setPlayerView(binding.liveTvFrame)
                cpcHelper.playVideo(
                    cpcHelper.currentChannel!!,
                    cpcHelper.eventId!!,
                    null,
                    object : CPCController.PlayVideoCallback {
                        override fun onPlayerInitializationSuccess() {
                            // A successful start leads to the station check, whose result comes
                            // back through oncheckStationSuccess.
                            cpcHelper.checkEstimatedStation(cpcHelper.currentChannel, this@TveFragment)
                        }

                        override fun onAuthenticationRequested(providers: ArrayList<MVPD>) {
                            // The provider list is stored on the shared helper and the previous
                            // selection is cleared before the login screen opens.
                            cpcHelper.selectedMvpd = null
                            cpcHelper.mvpds = providers
                            if (isLoginAfterLcbLiveStreaming)
                                AnalyticsManager.getInstance().trackAction(
                                    "tve_unauthenticated_stream_end_continue", "tve_unauthenticated_stream"
                                )

                            // The result returns to onActivityResult under TVE_LOGIN_ACTIVITY;
                            // without a context no screen opens and the flipper keeps its current
                            // child.
                            if (context != null) {
                                startActivityForResult(
                                    TveLoginActivity.getIntent(context!!),
                                    TVE_LOGIN_ACTIVITY
                                )
                            }
                        }

                        override fun onClientlessAuthenticationRequest(regCodeObject: RegCodeObject) {
                        }

                        override fun onPlayerInitializationFailed(exeption: Exception) {
                            tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYER_ERROR)
                        }

                        override fun onNotAuthenticated(error: String) {
                            Log.d(LOG_TAG, "Not Authenticated - $error")
                            tveViewModel.setPlayerUiState(TveViewModel.STATE_UNAUTHENTICATED)
                            appSettings.isTveAuthenticated = false
                            // Compared without case; only that exact error keeps the selected
                            // MVPD, and every other error clears it.
                            if (!error.equals("Provider not Selected Error", true)) {
                                cpcHelper.selectedMvpd = null
                            }
                        }
                    })
            }
        } catch (e: Exception) {
            // Any exception while starting playback leaves the screen on the generic player error,
            // from which onRetry can try again.
            e.printStackTrace()
            tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYER_ERROR)
        }
    }

    private fun pausePlayer() {
        // The custom player is not touched here; its pause happens in onPause through
        // nbcVideoLayout.
        if (!isCustomPlayer) {
            cpcHelper.playerPause()
            controllerView.show(0)
        }
    }

    private fun resumePlayer() {
        // isAdded guards against focus callbacks that arrive after the fragment was detached.
        if (isAdded && userVisibleHint && !isCustomPlayer) {
            cpcHelper.playerResume()
            controllerView.show()
        }
    }

    private fun stopPlayer() {
        // Releases focus before stopping and releasing the helper; it runs only when the focus
        // manager exists and the authenticated path is active.
        if (::audioFocusManager.isInitialized && !isCustomPlayer) {
            audioFocusManager.abandonAudioFocus(this)
            cpcHelper.playerStop()
            cpcHelper.releaseCPC()
        }
    }

    private val uiStateObserver = Observer<Int> { this.updateUi(it) }

    /**
     * When the CTA becomes visible, the pending CTA is shown if there is one; otherwise nothing
     * happens.
     */
    private val ctaVisibilityObserver = Observer<Boolean> {
        if (it) {
            val value = tveViewModel.ctaLiveData.value
            if (value != null) {
                showCta(value)
            }
        }
    }

    private val programInfoObserver = Observer<ProgramInfo> { this.updateSchedule(it) }

    private val ctaObserver = Observer<CtaMetaData> {
        // Null values are skipped, including the null showCta writes back after consuming a CTA.
        it?.apply {
            this@TveFragment.showCta(it)
        }
    }

    private val chromecastObserver = Observer<Boolean> { this.updateChromeCastStatus(it) }

    private val daiObserver = Observer<DaiData?> { this.updateDaiData(it) }

    /**
     * Any emitted value removes and stops the custom player and returns to the tap-to-play slate,
     * from which the user can restart it.
     */
    private val closeButtonClickObserver = Observer<Boolean> {
        binding.liveTvFrame.removeView(nbcVideoLayout)
        nbcVideoLayout?.stopVideo()
        nbcVideoLayout = null
        addUnauthenticatedSlate()
    }

    // Maps the player UI state posted to the view model onto the visible screen
    private fun updateUi(state: Int) {
        // STATE_PLAYER_ERROR and STATE_ERROR both map to the generic error message; any value not
        // listed leaves the screen unchanged.
        when (state) {
            TveViewModel.STATE_LOADING -> {
                showLoading()
            }
            TveViewModel.STATE_LOCATION_PERMISSION_ERROR -> showErrorMessage(TveErrorMessage.LOCATION_PERMISSION)
            TveViewModel.STATE_LOCATION_ACCESS_ERROR -> showErrorMessage(TveErrorMessage.LOCATION_DISABLED)
            TveViewModel.STATE_CONFIG_ERROR -> showErrorMessage(TveErrorMessage.CONFIG_ERROR)
            TveViewModel.STATE_UNAUTHENTICATED -> showErrorMessage(TveErrorMessage.LOG_IN)
            TveViewModel.STATE_PLAYER_ERROR -> showErrorMessage(TveErrorMessage.ERROR)
            TveViewModel.STATE_ERROR -> showErrorMessage(TveErrorMessage.ERROR)
            TveViewModel.STATE_PLAYING -> showPlayer()
            // Paused only shows the overlay; the flipper stays on the player child.
            TveViewModel.STATE_PAUSED -> controllerView.show(0)
            TveViewModel.STATE_NOT_IN_AUTO_PLAY -> onAutoPlayEnable()
            TveViewModel.STATE_LOCATION_PERMISSION_ERROR_LCB_ON -> showErrorMessage(
                TveErrorMessage.LOCATION_PERMISSION_AFTER_LIVE_STREAM
            )
            TveViewModel.STATE_UNAUTHENTICATED_LCB_ON -> {
                showErrorMessage(TveErrorMessage.LOG_IN_AFTER_LIVE_STREAM)
            }
        }
    }

    private fun showLoading() {
        binding.playerWindow.displayedChild = VIEW_LOADING
    }

    private fun showErrorMessage(errorState: TveErrorMessage?) {
        // A null message leaves the current flipper child in place.
        if (errorState != null) {
            binding.playerWindow.displayedChild = VIEW_ERROR
            tveErrorViewModel.tveErrorMessage = errorState
        }
    }

    private fun showCta(ctaMetaData: CtaMetaData) {
        // The CTA is consumed: after it is shown, ctaLiveData is cleared, so a later visibility
        // change has nothing to show until new CTA data arrives.
        tveViewModel.hasActiveCta = true
        // Brought to the front so the CTA draws above the video frame.
        binding.liveTvController.bringToFront()
        ctaHandler.show(ctaMetaData)
        tveViewModel.hasActiveCta = false
        tveViewModel.ctaLiveData.value = null
    }

    private fun updateChromeCastStatus(isConnected: Boolean) {
        // Brought to the front only when it is about to be shown; hiding just sets GONE and
        // updates the cast icon.
        if (isConnected) {
            binding.chromecastStatusMessage.bringToFront()
        }
        binding.chromecastStatusMessage.visibility = if (isConnected) View.VISIBLE else View.GONE
        controllerView.updateCastIcon(isConnected)
    }

    private fun updateDaiData(daiData: DaiData?) {
        // Null hides the ad view and drops its click listener, so a stale ad cannot be opened.
        if (daiData == null) {
            binding.daiAdView.visibility = View.GONE
            binding.daiAdView.setOnClickListener(null)
            return
        }

        // Data with an empty URL leaves the ad view as it was.
        if (!daiData.adUrl.isNullOrEmpty()) {
            binding.daiAdView.visibility = View.VISIBLE

            binding.liveTvController.bringToFront()
            // The listener captures this daiData; a later update replaces it.
            binding.daiAdView.setOnClickListener { showAdvertisementDialog(daiData) }
        }
    }

    private fun showAdvertisementDialog(daiData: DaiData) {
        val advertisementDialog = ViewAdvertisementDialog.newInstance(daiData)
        // The dialog's toString serves as its fragment tag.
        advertisementDialog.show(childFragmentManager, advertisementDialog.toString())
    }

    private fun updateSchedule(programInfo: ProgramInfo) {
        // The title goes to the overlay and the call sign to the shared schedule view model; the
        // CTA is looked up only when none is active.
        controllerView.setShowTitle(programInfo.programMetadata.title)

        val cloudPathStationEntitlement = programInfo.userEntitlement.cloudPathStationEntitlement
        tveScheduleViewModel.setCallSign(cloudPathStationEntitlement?.callsign)

        if (!tveViewModel.hasActiveCta)
            // Each call observes a new LiveData returned by the view model with
            // viewLifecycleOwner, so these observers last as long as the view.
            tveViewModel.getInStreamCtaMetaData(programInfo.programMetadata).observe(viewLifecycleOwner, ctaObserver)
    }


    private fun showPlayer() {
        // On the authenticated path the overlay and rotation listener turn on; the custom path
        // hides the controller, since NbcVideoLayout has its own controls.
        binding.playerWindow.displayedChild = VIEW_PLAYER
        if (!isCustomPlayer) {
            binding.liveTvController.bringToFront()
            controllerView.show()

            liveTvOrientationListener.enable()

            // hasAudioFocus requests focus as a side effect; if focus is denied, the visibility
            // check is skipped and the stream pauses anyway.
            if (!hasAudioFocus() || !userVisibleHint)
                pausePlayer()
        } else {
            binding.liveTvController.visibility = View.GONE
        }

        // Both paths unlock rotation once the player shows, which onPause sets back to portrait on
        // handhelds.
        if (activity != null) activity!!.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun onResume() {
        super.onResume()
        // Both overlay actions are tracked on every resume, whichever path is active.
        analyticsManager.trackOverlayAsAction(
            OverlayAction("Bottom Navigation Bar")
        )
        analyticsManager.trackOverlayAsAction(
            OverlayAction("Live TV Overlay")
        )
        if (isHandheld) {
            if (activity != null) {
                // Handhelds stay in portrait unless a stream is already playing.
                var orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                if (tveViewModel.isPlaying()) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    liveTvOrientationListener.enable()
                }
                activity!!.requestedOrientation = orientation
            }
        }

        // Covers coming back from the location settings screen; while a system permission dialog
        // is pending, the permission callbacks drive the check.
        if (isLocationAccessRequested && !permissionRequested) {
            checkLocationPermission()
        }
        if (isCustomPlayer)
            AnalyticsManager.getInstance().trackTvePageView()

        // Null-safe, so it only resumes the custom player when one is attached.
        nbcVideoLayout?.resumeVideo()

    }

    override fun onPause() {
        super.onPause()

        // Handhelds return to portrait and stop listening for rotation while the screen is paused.
        if (isHandheld) {
            liveTvOrientationListener.disable()
            if (activity != null)
                activity!!.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        pausePlayer()
        // The custom player needs its own pause; on the authenticated path, pausePlayer pauses the
        // helper and shows the overlay.
        if (isCustomPlayer) {
            nbcVideoLayout?.onPause()
            nbcVideoLayout?.pauseVideo()
        } else pausePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs with the view's end, together with the pending end-of-stream runnable; the player
        // itself is stopped only in onDestroy.
        if (::cpcEventManager.isInitialized) cpcEventManager.unregisterCPCEventReceivers()
        handler.removeCallbacks(broadcastOverRunnable)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Handhelds map orientation onto full screen. Example: rotating to landscape while
        // cpcHelper.isFullScreen is false toggles into full screen, and rotating back to portrait
        // while it is true toggles out. The custom player only hides or shows the action bar.
        // Larger screens rebuild the layout.
        super.onConfigurationChanged(newConfig)
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isHandheld) {
            if (isCustomPlayer) {
                //Unauthenticated player
                if (isLandscape)
                    nbcActivity?.hideActionBar()
                else nbcActivity?.showActionBar()
            } else controllerView.apply {
                if (isLandscape && !cpcHelper.isFullScreen) {
                    doToggleFullScreen()
                } else if (!isLandscape && cpcHelper.isFullScreen) {
                    doToggleFullScreen()
                }
            }
        } else {
            updateLayout(isLandscape)
        }
    }

    private fun resizePlayerOrientation() {
        // Lays out the custom player for the four cases of landscape or portrait and full screen
        // or not. In landscape full screen, playerWindow moves from scrollContainer into the root
        // and fills it. Landscape without full screen moves it back to the top of scrollContainer.
        // Portrait changes only the aspect ratio and bottom constraint.
        updateParentHeight()
        if (DeviceInfo.isDeviceInLandscapeOrientation()) {
            if (isFullScreen) {
                binding.root.fitsSystemWindows = true
                // Child 0 of scrollContainer is the flipper only while the player sits there; the
                // type check keeps the schedule or any other child from being moved.
                val view = binding.scrollContainer.getChildAt(0)
                if (view is ViewFlipper) {
                    binding.scrollContainer.removeViewAt(0)
                    binding.root.addView(view, 0)
                }
                // The three ConstraintSets are applied one after another, each cloned from the
                // current layout, so each builds on what the previous one applied.
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.root)
                constraintSet.connect(
                    R.id.playerWindow,
                    ConstraintSet.TOP,
                    R.id.root,
                    ConstraintSet.TOP
                )
                constraintSet.connect(
                    R.id.playerWindow,
                    ConstraintSet.START,
                    R.id.root,
                    ConstraintSet.START
                )
                constraintSet.connect(
                    R.id.playerWindow,
                    ConstraintSet.END,
                    R.id.root,
                    ConstraintSet.END
                )
                constraintSet.connect(
                    R.id.dataContainer,
                    ConstraintSet.TOP,
                    R.id.playerWindow,
                    ConstraintSet.BOTTOM
                )
                constraintSet.applyTo(binding.root)

                val constraintSet2 = ConstraintSet()
                constraintSet2.clone(binding.scrollContainer)
                constraintSet2.connect(
                    R.id.tvSchedule,
                    ConstraintSet.TOP,
                    R.id.scrollContainer,
                    ConstraintSet.TOP
                )
                constraintSet2.applyTo(binding.scrollContainer)

                nbcActivity?.hideActionBar()
                binding.dataContainer.visibility = View.GONE

                val constraintSet3 = ConstraintSet()
                constraintSet3.clone(binding.root)
                // A null ratio with all four edges pinned lets the player take the whole root; a
                // 16:9 ratio keeps the frame's proportions.
                constraintSet3.setDimensionRatio(
                    R.id.playerWindow,
                    if (isCustomPlayer) null else "16:9"
                )
                constraintSet3.connect(
                    R.id.playerWindow,
                    ConstraintSet.BOTTOM,
                    R.id.root,
                    ConstraintSet.BOTTOM
                )
                constraintSet3.applyTo(binding.root)
            } else {
                nbcActivity?.showActionBar()
                binding.dataContainer.visibility = View.VISIBLE
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.root)
                constraintSet.setDimensionRatio(R.id.playerWindow, "16:9")
                // With the bottom constraint cleared, the 16:9 ratio alone sets the height again
                // under the top, start and end constraints.
                constraintSet.clear(R.id.playerWindow, ConstraintSet.BOTTOM)
                constraintSet.applyTo(binding.root)

                val view = binding.playerWindow
                // removeView does nothing if the root is not the parent; the null check avoids
                // addView on a view that still has a parent, which would throw
                // IllegalStateException.
                binding.root.removeView(view)
                if (view.parent == null)
                    binding.scrollContainer.addView(view, 0)
                val constraintSet2 = ConstraintSet()
                constraintSet2.clone(binding.root)
                constraintSet2.connect(
                    R.id.dataContainer,
                    ConstraintSet.TOP,
                    R.id.root,
                    ConstraintSet.TOP
                )

                constraintSet2.applyTo(binding.root)

                val constraintSet3 = ConstraintSet()
                constraintSet3.clone(binding.scrollContainer)
                constraintSet3.connect(
                    R.id.playerWindow,
                    ConstraintSet.TOP,
                    R.id.scrollContainer,
                    ConstraintSet.TOP
                )
                constraintSet3.connect(
                    R.id.playerWindow,
                    ConstraintSet.START,
                    R.id.scrollContainer,
                    ConstraintSet.START
                )
                constraintSet3.connect(
                    R.id.playerWindow,
                    ConstraintSet.END,
                    R.id.scrollContainer,
                    ConstraintSet.END
                )
                constraintSet3.connect(
                    R.id.tvSchedule,
                    ConstraintSet.TOP,
                    R.id.playerWindow,
                    ConstraintSet.BOTTOM
                )

                constraintSet3.applyTo(binding.scrollContainer)
            }
        } else {
            // In portrait the player is not moved between containers; only the action bar, data
            // container, ratio and bottom constraint change.
            if (isFullScreen) {
                nbcActivity?.hideActionBar()
                binding.dataContainer.visibility = View.GONE
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.root)
                constraintSet.setDimensionRatio(
                    R.id.playerWindow,
                    if (isCustomPlayer) null else "16:9"
                )
                constraintSet.connect(
                    R.id.playerWindow,
                    ConstraintSet.BOTTOM,
                    R.id.root,
                    ConstraintSet.BOTTOM
                )
                constraintSet.applyTo(binding.root)
            } else {
                nbcActivity?.showActionBar()
                binding.dataContainer.visibility = View.VISIBLE
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.root)
                constraintSet.setDimensionRatio(R.id.playerWindow, "16:9")
                constraintSet.clear(R.id.playerWindow, ConstraintSet.BOTTOM)
                constraintSet.applyTo(binding.root)
            }
        }
    }

    private fun updateParentHeight() {
        // Waits for the next layout pass, once, then sets the height of playerWindow's current
        // parent: the real display height in full screen, otherwise the parent's measured height.
        // Example: a phone that is 2340 pixels tall in full screen gets 2340.
        val parent = binding.root.parent as ViewGroup

        val vto = parent.viewTreeObserver

        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once so the height is set a single time for each call.
                parent.viewTreeObserver.removeOnGlobalLayoutListener(this)

                if (nbcActivity != null) {
                    val finalHeight = parent.height
                    nbcActivity!!.windowManager.defaultDisplay.getRealSize(realDisplaySize)
                    // Looked up at layout time, because the layout methods may have moved
                    // playerWindow to another parent since the listener was added.
                    val mediaFrame = binding.playerWindow.parent as ViewGroup

                    mediaFrame.layoutParams.height =
                        if (isFullScreen) realDisplaySize.y else finalHeight
                }
            }
        })
    }

    /**
     * Rebuilds the layout on larger screens only; handhelds just refresh the height. Landscape
     * puts the player at the top of scrollContainer with the schedule below, except the custom
     * player in full screen, which fills the root. Portrait puts the player at the top of the root
     * with the data container below.
     */
    private fun updateLayout(isLandscape: Boolean) {
        updateParentHeight()
        // The binding check lets this run safely when a configuration change arrives before
        // onCreateView.
        if (!isHandheld && ::binding.isInitialized) {
            if (isLandscape) {
                if (!isCustomPlayer) {
                    val view = binding.playerWindow
                    binding.root.removeView(view)
                    // The null check avoids addView on a view that still has a parent, which would
                    // throw IllegalStateException.
                    if (view.parent == null)
                        binding.scrollContainer.addView(view, 0)
                    val constraintSet2 = ConstraintSet()
                    constraintSet2.clone(binding.root)
                    constraintSet2.connect(
                        R.id.dataContainer,
                        ConstraintSet.TOP,
                        R.id.root,
                        ConstraintSet.TOP
                    )

                    constraintSet2.applyTo(binding.root)

                    val constraintSet3 = ConstraintSet()
                    constraintSet3.clone(binding.scrollContainer)
                    constraintSet3.connect(
                        R.id.playerWindow,
                        ConstraintSet.TOP,
                        R.id.scrollContainer,
                        ConstraintSet.TOP
                    )
                    constraintSet3.connect(
                        R.id.playerWindow,
                        ConstraintSet.START,
                        R.id.scrollContainer,
                        ConstraintSet.START
                    )
                    constraintSet3.connect(
                        R.id.playerWindow,
                        ConstraintSet.END,
                        R.id.scrollContainer,
                        ConstraintSet.END
                    )
                    constraintSet3.connect(
                        R.id.tvSchedule,
                        ConstraintSet.TOP,
                        R.id.playerWindow,
                        ConstraintSet.BOTTOM
                    )

                    constraintSet3.applyTo(binding.scrollContainer)
                } else {
                    if (isFullScreen) {
                        // The flipper is taken from scrollContainer only if it is currently child
                        // 0 there.
                        val view = binding.scrollContainer.getChildAt(0)
                        if (view is ViewFlipper) {
                            binding.scrollContainer.removeViewAt(0)
                            binding.root.addView(view, 0)
                        }

                        val constraintSet = ConstraintSet()
                        constraintSet.clone(binding.root)
                        // Removing the ratio and pinning all four edges lets the player fill the
                        // root.
                        constraintSet.setDimensionRatio(R.id.playerWindow, null)
                        constraintSet.connect(
                            R.id.playerWindow,
                            ConstraintSet.TOP,
                            R.id.root,
                            ConstraintSet.TOP
                        )
                        constraintSet.connect(
                            R.id.playerWindow,
                            ConstraintSet.START,
                            R.id.root,
                            ConstraintSet.START
                        )
                        constraintSet.connect(
                            R.id.playerWindow,
                            ConstraintSet.END,
                            R.id.root,
                            ConstraintSet.END
                        )
                        constraintSet.connect(
                            R.id.playerWindow,
                            ConstraintSet.BOTTOM,
                            R.id.root,
                            ConstraintSet.BOTTOM
                        )
                        constraintSet.applyTo(binding.root)

                        val constraintSet2 = ConstraintSet()
                        constraintSet2.clone(binding.scrollContainer)
                        constraintSet2.connect(
                            R.id.tvSchedule,
                            ConstraintSet.TOP,
                            R.id.scrollContainer,
                            ConstraintSet.TOP
                        )
                        constraintSet2.applyTo(binding.scrollContainer)
                        nbcActivity?.hideActionBar()
                        binding.dataContainer.visibility = View.GONE
                    } else {
                        val view = binding.playerWindow
                        binding.root.removeView(view)
                        if (view.parent == null)
                            binding.scrollContainer.addView(view, 0)
                        val constraintSet2 = ConstraintSet()
                        constraintSet2.clone(binding.root)
                        constraintSet2.connect(
                            R.id.dataContainer,
                            ConstraintSet.TOP,
                            R.id.root,
                            ConstraintSet.TOP
                        )

                        constraintSet2.applyTo(binding.root)

                        val constraintSet3 = ConstraintSet()
                        constraintSet3.clone(binding.scrollContainer)
                        constraintSet3.connect(
                            R.id.playerWindow,
                            ConstraintSet.TOP,
                            R.id.scrollContainer,
                            ConstraintSet.TOP
                        )
                        constraintSet3.connect(
                            R.id.playerWindow,
                            ConstraintSet.START,
                            R.id.scrollContainer,
                            ConstraintSet.START
                        )
                        constraintSet3.connect(
                            R.id.playerWindow,
                            ConstraintSet.END,
                            R.id.scrollContainer,
                            ConstraintSet.END
                        )
                        constraintSet3.connect(
                            R.id.tvSchedule,
                            ConstraintSet.TOP,
                            R.id.playerWindow,
                            ConstraintSet.BOTTOM
                        )

                        constraintSet3.applyTo(binding.scrollContainer)
                    }
                }
            } else {
                // The move back into the root happens only if the flipper currently sits first in
                // scrollContainer.
                val view = binding.scrollContainer.getChildAt(0)

                if (view is ViewFlipper) {
                    binding.scrollContainer.removeViewAt(0)
                    binding.root.addView(view, 0)
                }

                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.root)
                constraintSet.connect(
                    R.id.playerWindow,
                    ConstraintSet.TOP,
                    R.id.root,
                    ConstraintSet.TOP
                )
                constraintSet.connect(
                    R.id.playerWindow,
                    ConstraintSet.START,
                    R.id.root,
                    ConstraintSet.START
                )
                constraintSet.connect(
                    R.id.playerWindow,
                    ConstraintSet.END,
                    R.id.root,
                    ConstraintSet.END
                )
                constraintSet.connect(
                    R.id.dataContainer,
                    ConstraintSet.TOP,
                    R.id.playerWindow,
                    ConstraintSet.BOTTOM
                )
                constraintSet.applyTo(binding.root)

                val constraintSet2 = ConstraintSet()
                constraintSet2.clone(binding.scrollContainer)
                constraintSet2.connect(
                    R.id.tvSchedule,
                    ConstraintSet.TOP,
                    R.id.scrollContainer,
                    ConstraintSet.TOP
                )
                constraintSet2.applyTo(binding.scrollContainer)

                // Run again after the move, so the height listener reads the flipper's new parent.
                updateParentHeight()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops whichever player exists; stopPlayer does nothing on the custom path or without a
        // focus manager.
        stopPlayer()
        nbcVideoLayout?.stopVideo()
    }

    override fun onBackPressed(): Boolean {
        controllerView.apply {
            // The first press leaves full screen on the authenticated path and consumes the event.
            if (!isCustomPlayer && cpcHelper.isFullScreen) {
                doToggleFullScreen()
                return true
            }
        }
        if (isCustomPlayer) {
            // The custom player leaves full screen and the portrait layout is restored by hand;
            // the press is consumed, so the screen stays open.
            if (isFullScreen) {
                nbcVideoLayout?.exitFullScreen()
                nbcActivity?.showActionBar()
                binding.dataContainer.visibility = View.VISIBLE
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.root)
                constraintSet.setDimensionRatio(R.id.playerWindow, "16:9")
                constraintSet.clear(R.id.playerWindow, ConstraintSet.BOTTOM)
                constraintSet.applyTo(binding.root)
                return true
            }
        }
        // Outside full screen the parent class decides.
        return super.onBackPressed()
    }

    private fun attachNbcVideoPlayer() {
        // The layout is created inside a one-time global-layout listener, so playerWindow has been
        // measured first. If the lead media is no longer in the live context bar, the stream is
        // treated as over. The end-of-stream timer is scheduled right away, independent of that
        // callback.
        val viewModel = lcbArticleViewModel
        val article = viewModel.liveStreamArticle
        binding.playerWindow.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.playerWindow.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Created with the flipper's context, so it shares the flipper's theme.
                nbcVideoLayout = NbcVideoLayout(binding.playerWindow.context, true)
                nbcVideoLayout?.apply {
                    // A fixed id lets the layout be found by id once it is added to liveTvFrame.
                    id = R.id.nbc_video_layout
                    showProgress()
                    article?.apply {
                        if (isCustomPlayer) setIsUnAuthenticatedStream(true)
                        if (leadMedia?.isInLiveContextBar == true) {
                            setArticle(article)
                            val itemModules = viewModel.lcbResponse?.modules
                            // Only the first module of the response is handed to the player.
                            if (itemModules != null && !itemModules.isEmpty()) {
                                setItemModule(itemModules[0])
                            }
                            binding.liveTvFrame.addView(nbcVideoLayout)
                            binding.liveTvFrame.bringToFront()
                            // Qualified so the fragment's playVideo runs, which fetches the Video
                            // first, and not the layout's own playVideo.
                            this@TveFragment.playVideo(article)
                            tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYING)
                            // From now on, full-screen changes of the layout reach
                            // onVideoModeChange.
                            setVideoModeChangeListener(this@TveFragment)
                        } else onBroadcastOver()
                    }
                }
            }
        })
        val endTime = article?.leadMedia?.endTime
        // A missing or empty end time schedules nothing, so the stream ends only through
        // onBroadcastOver from the layout callback.
        if (!endTime.isNullOrEmpty())
            handleLiveStreamOver(endTime)
    }

    private fun playVideo(article: Article?) {
        // The flipper's context is used, so this requires the binding.
        val context = binding.playerWindow.context
        // Offline, only a toast is shown: no request is made and the layout keeps showing its
        // progress.
        if (!NetworkUtils.isNetworkConnected(context)) {
            Toast.makeToast(
                context,
                context.resources.getString(R.string.no_internet_connection)
            )
            return
        }
        // extId must be non-null; Retrofit on Android runs these callbacks on the main thread, so
        // they can touch views.
        ApiClient.videoApiService
            .getVideo(article?.extId!!)
            .enqueue(object : Callback<Video> {
                override fun onResponse(call: Call<Video>, response: Response<Video>) {
                    // On success the body, which may be null, goes straight to the layout.
                    if (response.isSuccessful) {
                        val video = response.body()
                        nbcVideoLayout?.playVideo(video)
                    } else {
                        // An HTTP error status switches to the unauthenticated state, logs the
                        // request URL with the response and hands the layout a null video.
                        tveViewModel.setPlayerUiState(TveViewModel.STATE_UNAUTHENTICATED)
                        NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                        nbcVideoLayout?.playVideo(null)
                    }
                }

                override fun onFailure(call: Call<Video>, t: Throwable) {
                    // A transport failure is only logged; the UI state stays as it was while the
                    // layout gets a null video.
                    NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                    nbcVideoLayout?.playVideo(null)
                }
            })
    }

    private fun handleLiveStreamOver(endTime: String?) {
        // Works out how long until the stream ends and posts broadcastOverRunnable with that
        // delay. Example: an end time 30 minutes ahead gives a delay of 1,800,000 ms. An end time
        // already past gives a negative delay, so the runnable runs as soon as the looper reaches
        // it.
        endTime ?: return
        val timeZone = TimeZone.getDefault()
        val id = timeZone.id
        // The JVM default zone is set to UTC only for the getDate call, then restored from the id
        // saved above.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val date = lcbArticleViewModel.getDate(endTime)
        TimeZone.setDefault(TimeZone.getTimeZone(id))
        date?.apply {
            // timeInMillis counts milliseconds since the epoch whatever the calendar's zone, so it
            // compares directly with Date.time.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val currTimeInMills = calendar.timeInMillis
            val millis = this.time - currTimeInMills
            // The handler is shared through the companion object, and this posted callback holds
            // the fragment. The callback is removed in onDestroyView, so it does not fire after
            // the view is gone.
            handler.postDelayed(broadcastOverRunnable, millis)
        }
    }

    private fun logoutAndStartAuthenticationAgain() {
        // Clears the selection, starts a logout with an empty callback and calls playPlayer right
        // away, without waiting for the logout to finish.
        cpcHelper.selectedMvpd = null
        cpcHelper.logout(CPAuthManager.LogoutCallback { })
        playPlayer()
    }

    override fun oncheckStationSuccess(
        cloudPathUserEntitlement: CloudPathUserEntitlement?,
        cloudPathProgramMetadata: CloudPathProgramMetadata?
    ) {
        // Reads the selected MVPD and, when present, the call sign and DMA code of the station
        // entitlement, sends the authorization analytics once, then publishes the program info.
        val mvpd: MVPD? = cpcHelper.selectedMvpd
        var callSign: String? = null
        var dmaCode: String? = null

        cloudPathUserEntitlement?.apply {
            cloudPathStationEntitlement?.apply {
                callSign = callsign
                // Only the geo entitlement type carries a DMA code; for any other type dmaCode
                // stays null.
                if (cloudPathStationEntitlement is CloudPathGeoStationEntitlement) {
                    dmaCode = (cloudPathStationEntitlement as CloudPathGeoStationEntitlement).dmaCode
                }
            }
        }

        // The flag lives in the activity-scoped view model, so both events go out once per view
        // model and not on each station check.
        if (mvpd != null && !tveViewModel.isOmnitureSend) {
            analyticsManager.trackMvpdAsAction(
                TveFunnelAction(
                    "Adobe Pass:Authorize:Success",
                    mvpd
                )
            )
            analyticsManager.trackMvpdAsAction(
                TveFunnelAction(
                    "Adobe Pass:Stream Auth Success",
                    mvpd,
                    callSign,
                    dmaCode
                )
            )
            tveViewModel.isOmnitureSend = true
        }

        // Program info is published only when both the entitlement and the metadata are non-null;
        // programInfoObserver then calls updateSchedule.
        cloudPathUserEntitlement?.apply {
            cloudPathProgramMetadata?.apply {
                tveViewModel.setProgramInfo(cloudPathProgramMetadata, cloudPathUserEntitlement)
            }
        }
    }

    private fun attachChromeCast() {
        // Errors here are logged and setup continues without casting, including a null context
        // hitting the !!.
        try {
            if (controllerView.getChromeCastButton() != null) {
                cpcHelper.setupChromecastButton(
                    context!!,
                    controllerView.getChromeCastButton()!!
                )
            }

        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the login screen's request code is handled; any other result code for it is
        // ignored.
        if (requestCode == TVE_LOGIN_ACTIVITY) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The stored flag and the playing state are set here; the stream itself is the
                    // one playPlayer already started.
                    appSettings.isTveAuthenticated = true
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYING)
                }
                Activity.RESULT_CANCELED -> {
                    appSettings.isTveAuthenticated = false
                    // A cancelled login clears the provider selection on the helper and shows the
                    // log-in error.
                    cpcHelper.setSelectedAuthenticationProvider(null, null, null)
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_UNAUTHENTICATED)
                }
            }
        }
    }

    override fun onVideoModeChange(isFullScreen: Boolean) {

        // Runs only when the layout has LayoutParams. Phones resize the layout itself: full screen
        // takes the device size with zero margins, and leaving it copies playerWindow's size after
        // the next layout. Other devices rebuild the constraints in resizePlayerOrientation.
        nbcVideoLayout?.layoutParams?.let { params ->
            this@TveFragment.isFullScreen = isFullScreen
            // The cast smart-casts params for the margin setters; any other LayoutParams type
            // throws ClassCastException here.
            params as FrameLayout.LayoutParams
            if (DeviceInfo.isDeviceAPhone(context)) {
                if (isFullScreen) {
                    params.setMargins(0, 0, 0, 0)
                    params.marginStart = 0
                    params.marginEnd = 0

                    params.height = DeviceInfo.getDeviceHeight()
                    params.width = DeviceInfo.getDeviceWidth()
                    nbcVideoLayout?.layoutParams = params
                } else {

                    // The flipper's size is read only after the next layout pass, once it has
                    // settled outside full screen.
                    val vto = binding.playerWindow.viewTreeObserver
                    vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            binding.playerWindow.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            params.height = binding.playerWindow.height
                            params.width = binding.playerWindow.width
                            nbcVideoLayout?.layoutParams = params
                        }
                    })
                }
            } else {
                resizePlayerOrientation()
            }
        }
    }

    override fun onPermissionDenied(permissions: Array<String>, isDeniedPermanently: Boolean) {
    }
}
