/*
 * Wraps one CPCController in an app-wide singleton so screens share a single player, configuration
 * and authentication session. The constructor reads the app key from the manifest's TVE section
 * and picks the Stage or Prod environment from developer settings. loadCPCConfig must succeed
 * before currentChannel, currentContentSecurityLevel and eventId are filled. Most other members
 * forward directly to the controller, so player state such as volume, mute, full screen and
 * auto-play lives there. The only state kept here is the MVPD fields, the phone flag and the
 * login-button flag.
 */
package com.cylara.news.other

import android.app.Activity
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.cylara.cpc.auth.CPAuthManager.CancelLogin
import com.cylara.cpc.auth.CPAuthManager.CheckAuthenticationStatusCallback
import com.cylara.cpc.auth.CPAuthManager.GetAuthenticationCallback
import com.cylara.cpc.auth.CPAuthManager.LogoutCallback
import com.cylara.cpc.auth.CPAuthManager.SetSelectedProviderCallback
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPContentSecurityLevel
import com.cylara.cpc.core.CPCController
import com.cylara.cpc.core.CPCController.PlayVideoCallback
import com.cylara.cpc.core.CPCController.checkEntitledVODCallBack
import com.cylara.cpc.core.CPCController.checkStation
import com.cylara.cpc.core.ConfigLoaderListener
import com.cylara.cpc.core.config.Environment
import com.cylara.cpc.core.model.Channel
import com.cylara.cpc.core.model.ClosedCaptionsFormat
import com.cylara.cpc.core.model.MVPD
import com.cylara.cpc.core.network.response.ConfigError
import com.cylara.news.NbcNews
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.manifest.TVE
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import java.util.ArrayList
import java.util.HashMap

class CPCHelper private constructor() {

    /**
     * Created once in init and never reassigned; every forwarding member depends on it.
     */
    private var cpcController: CPCController
    private var shouldShowLogInButton = false
    var selectedMvpd: MVPD? = null
    var mvpds: ArrayList<MVPD>? = null
    /**
     * Assigned only in the loadCPCConfig success callback, to the first channel's id; it stays
     * null until then.
     */
    var currentChannel: String? = null
        private set
    var currentContentSecurityLevel: CPContentSecurityLevel? = null
        private set
    var eventId: String? = null
        private set
    /**
     * Read only by the isFullScreen setter, where it becomes the forceLandscape argument.
     */
    var deviceIsaPhone = false

    /**
     * Assigning true enters full screen, forcing landscape when deviceIsaPhone is true; assigning
     * false exits. Reads query the controller, so the value reflects its state rather than the
     * last assignment.
     */
    var isFullScreen: Boolean
        get() = cpcController.isFullScreen
        set(value) = if (value) {
            cpcController.playerEnterFullScreen(deviceIsaPhone)
        } else {
            cpcController.playerExitFullScreen()
        }

    /**
     * Fetched from the controller on each read; loadCPCConfig takes element 0 as the current
     * channel.
     */
    val channel: Array<Channel> get() = cpcController.getChannel()

    var geoLocation: Any
        get() = cpcController.getGeoLocation()
        set(geoLocation) {
            cpcController.setGeoLocation(geoLocation)
        }

    /**
     * Falls back to the literal "0000" when the controller returns null, so readers always get a
     * non-null String.
     */
    var serviceZip: String
        get() = cpcController.getServiceZip() ?: "0000"
        set(serviceZip) {
            cpcController.setServiceZip(serviceZip)
        }

    fun isPaused() = cpcController.isPaused()

    fun isMuted() = cpcController.isMuted()

    var volume: Int
        get() = cpcController.getVolume()
        set(volume) {
            cpcController.setVolume(volume)
        }

    fun getVodDuration() = cpcController.getVodDuration()
    fun getCurrentTime() = cpcController.getCurrentTime()

    var isAutoPlay: Boolean
        get() = cpcController.isAutoPlay()
        set(autoPlay: Boolean) {
            cpcController.setAutoPlay(autoPlay)
        }

    var isMuteOnStart: Boolean
        get() = cpcController.isMuteOnStart()
        set(muteOnStart: Boolean) {
            cpcController.setMuteOnStart(muteOnStart)
        }

    val entitledStationId: String get() = cpcController.getEntitledStationId()

    val isClosedCaptioningEnabled get() = cpcController.isClosedCaptioningEnabled()

    val nielsenOptOutUrl: String?
        get() {
            var optOutUrl = cpcController.getNielsenOptOutUrl()
            // When NbcNews.isTelemundo() is true, every "/en/" segment is swapped for "/es/". For
            // example, ".../en/optout" becomes ".../es/optout"; a null URL passes through
            // unchanged.
            if (NbcNews.isTelemundo() && optOutUrl != null && optOutUrl.contains("/en/")) {
                optOutUrl = optOutUrl.replace("/en/", "/es/")
            }
            return optOutUrl
        }

    init {
        val manifest = ManifestUtils.getInstance().manifest
        // Throws if the manifest has no tve section, so the manifest must be loaded before the
        // first access to instance.
        val tve: TVE = manifest.tve!!

        val appKey = tve.cpcAndroidAppKey

        // Prod unless the stage-API developer setting is on; the same setting also gates the
        // test-key handling in loadCPCConfig.
        var environment = Environment.Prod
        if (DevSettings.isStageApiEnabled()) {
            environment = Environment.Stage
        }
        cpcController = CPCController(appKey, SECRET_KEY, environment)

    }


    /**
     * Loads the controller configuration against the application. On success it selects the first
     * channel, records its security level, sets eventId to "Live" and then notifies
     * loaderListener. On error it logs and forwards the ConfigError. A null loaderListener still
     * lets the internal state update.
     */
    fun loadCPCConfig(activity: Activity, loaderListener: ConfigLoaderListener?) {
        cpcController.loadConfiguration(activity.application, object : ConfigLoaderListener {
            override fun onSuccess() {
                // Expects at least one configured channel; an empty channel array throws here.
                currentChannel = cpcController.getChannel()[0].id
                currentContentSecurityLevel = cpcController.contentSecurityLevelOfChannel(currentChannel)
                eventId = "Live"
                if (DevSettings.isStageApiEnabled()) {
                    // On stage only, a stored test key overrides zip and location. The default, or
                    // "GPS" in any letter case, falls back to the market default postal code from
                    // the manifest weather section; any other stored value is used as is. For
                    // example, a stored "12345" sets both serviceZip and geoLocation to "12345".
                    val oldValue = SharedPreferences.getInstance().getString("NIELSEN_TEST_KEY", "GPS")
                    val newValue = if (oldValue!!.equals("GPS", true)) {
                        ManifestUtils.getInstance().manifest.weather.marketDefaultPostalCode.toNonNull()
                    } else {
                        oldValue
                    }
                    cpcHelper?.serviceZip = newValue
                    cpcHelper?.geoLocation = newValue
                }
                loaderListener?.onSuccess()
            }

            override fun onError(configError: ConfigError) {

                Log.e(LOG_TAG, "Load Configuration: Error - $configError")
                loaderListener?.onError(configError)
            }
        })
    }

    /**
     *  @param channelID channel channel to be played.
     * @param eventID event to be played.
     * @param videoOption the video configuration and callback.
     */
    @Throws(Exception::class)
    fun playVideo(channelID: String, eventID: String, videoOption: HashMap<*, *>) =
        cpcController.playVideo(channelID, eventID, videoOption)

    /**
     *  @param channelID channel channel to be played.
     * @param eventID event to be played.
     * @param videoOption the video configuration and callback.
     */
    @Throws(Exception::class)
    fun playVideo(channelID: String, eventID: String, videoOption: HashMap<*, *>?, callback: PlayVideoCallback) =
        cpcController.playVideo(channelID, eventID, videoOption, callback)

    /**
     *  @param channelID channel channel to be played.
     * @param eventID event to be played.
     */
    @Throws(Exception::class)
    fun playVideo(channelID: String, eventID: String) =
        cpcController.playVideo(channelID, eventID)

    /**
     *  @param context context for setting up the player option.
     * @param container viewgroup for the content of the player.
     */
    fun createVideoPlayer(context: Context, container: ViewGroup) = cpcController.createVideoPlayer(context, container)

    /**
     *  Plays the video on the existing container
     */
    @Throws(Exception::class)
    fun play() = cpcController.play()

    /**
     * Pauses video.
     */
    fun playerPause() = cpcController.playerPause()

    /**
     * Resumes video.
     */
    fun playerResume() = cpcController.playerResume()

    /**
     * Stops video.
     */
    fun playerStop() = cpcController.playerStop()

    /**
     * Release video that was played.
     */
    fun releaseCPC() = cpcController.releaseCPC()

    /**
     * Enter full screen video mode.
     * @param forceLandscape to allow CPC developers explicitly choosing forcing to showing live video in landscape layout.
     */
    fun playerEnterFullScreen(forceLandscape: Boolean) = cpcController.playerEnterFullScreen(forceLandscape)

    /**
     * Leave full screen video mode.
     */
    fun playerExitFullScreen() = cpcController.playerExitFullScreen()

    /**
     * Get CPC version
     */
    fun cpcVersion(): String = cpcController.cpcVersion()

    /**
     * Get Anvato version
     * @return anvato version
     */
    fun anvatoVerison(): String = cpcController.anvatoVerison()

    /**
     * This method is for changing closed captioning status
     */
    fun setClosedCaptionEnabled(status: Boolean) {
        cpcController.setClosedCaptionEnabled(status)
    }

    /**
     * Seek to the end of the video (For Livestreaming this is the live stream)
     */
    @Throws(Exception::class)
    fun seekToLive() = cpcController.seekToLive()

    /**
     * UnMute the Video.
     */
    fun unMute() {
        cpcController.unMute()
    }

    /**
     * Mute the video.
     */
    fun mute() = cpcController.mute()

    /**
     * This method is for changing closed captioning format
     * @param format closed caption format
     */
    fun setClosedCaptionFormat(format: ClosedCaptionsFormat) {
        cpcController.setClosedCaptionFormat(format)
    }

    fun seekToTime(time: Float) {
        cpcController.seekToTime(time)
    }

    fun setResourceID(resId: String) {
        cpcController.setResourceID(resId)
    }

    fun setPlayerView(rootView: ViewGroup) {
        cpcController.setPlayerView(rootView)
    }

    fun setMVPD(mvpdId: String) = cpcController.setMVPD(mvpdId)

    fun checkAuthenticationStatus(callback: CheckAuthenticationStatusCallback) =
        cpcController.checkAuthenticationStatus(callback)

    fun getAuthentication(callback: GetAuthenticationCallback) = cpcController.getAuthentication(callback)

    /**
     * Either callback may be null; the null is passed unchanged to the controller.
     */
    fun setSelectedAuthenticationProvider(
        id: String?,
        identityCallback: CheckAuthenticationStatusCallback?,
        callback: SetSelectedProviderCallback?
    ) = cpcController.setSelectedAuthenticationProvider(id, identityCallback, callback)

    fun completeAuthentication(callback: CheckAuthenticationStatusCallback) =
        cpcController.completeAuthentication(callback)

    fun logout(callback: LogoutCallback) = cpcController.logout(callback)

    fun cancelLogin(callback: CancelLogin) = cpcController.cancelLogin(callback)

    fun setNielsenUrl(optOutUrl: String) {
        cpcController.setNielsenUrl(optOutUrl)
    }

    /**
     * Same lookup that loadCPCConfig uses to fill currentContentSecurityLevel.
     */
    fun contentSecurityLevelOfChannel(channel: String): CPContentSecurityLevel =
        cpcController.contentSecurityLevelOfChannel(channel)

    fun adobeErrorMapping(): HashMap<*, *> = cpcController.adobeErrorMapping()

    /**
     * The three station checks differ only in which controller lookup they call; each reports
     * through the checkStation callback.
     */
    fun checkEntitledStation(stationCallSign: String?, callback: checkStation) =
        cpcController.checkEntitledStation(stationCallSign, callback)

    fun checkHomeStation(stationCallSign: String?, callback: checkStation) =
        cpcController.checkHomeStation(stationCallSign, callback)

    fun checkEstimatedStation(stationCallSign: String?, callback: checkStation) =
        cpcController.checkEstimatedStation(stationCallSign, callback)

    fun checkEntitledVOD(channelId: String?, assetId: String, callback: checkEntitledVODCallBack) =
        cpcController.checkEntitledVOD(channelId, assetId, callback)

    fun setupChromecastButton(context: Context, container: ViewGroup) =
        cpcController.setupChromecastButton(context, container)

    fun setUpChromecastMenuButton(menu: Menu, menuId: Int): MenuItem = cpcController.setUpChromecastMenuButton(menu, menuId)


    /**
     * Only stores the flag that shouldShowLogInButton returns; it touches no view and not the
     * controller.
     */
    fun setLoginButtonVisibleStatus(loginButtonStatus: Boolean) {
        shouldShowLogInButton = loginButtonStatus
    }

    fun shouldShowLogInButton() = shouldShowLogInButton

    companion object {
        private val LOG_TAG = CPCHelper::class.java.simpleName
        private const val QA_APP_KEY = "QA_APP_KEY_PLACEHOLDER"
        private const val PROD_APP_KEY = "PROD_APP_KEY_PLACEHOLDER"
        private const val NY_APP_KEY = "NY_APP_KEY_PLACEHOLDER"

        private const val SECRET_KEY = ""

        /**
         * Backing field for instance; the success callback in loadCPCConfig also sets serviceZip
         * and geoLocation through it.
         */
        private var cpcHelper: CPCHelper? = null

        /**
         * The getter is synchronized, so concurrent first reads create only one CPCHelper, and the
         * instance is never reset afterward.
         */
        @JvmStatic
        @get:Synchronized
        val instance: CPCHelper
            get() {
                if (cpcHelper == null) {
                    cpcHelper = CPCHelper()
                }

                return cpcHelper!!
            }
    }
}
