/*
 * Turns the local broadcasts posted by the CloudPath player library into calls on TveViewModel and
 * into analytics events. Nine BroadcastReceiver fields are created when the manager is
 * constructed, and all nine are registered and unregistered together. Each is filtered on the
 * string form of one CPEventType value, and that same string is the bundle key holding the event's
 * enum value. Each receiver reads that enum and maps selected values to player UI state, program
 * info, CTA visibility, ad click data or cast status; it ignores the rest. Receivers only get
 * events between registerCPCEventReceivers and unregisterCPCEventReceivers.
 */
package com.cylara.news.tve

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylara.cpc.cloudpathshared.CloudpathShared.CPAdObserver
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPChromecastMediaMetadata
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPChromecastSession
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPChromecastState
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPContentLoadStatus
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPContentType
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPErrorObserver
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPEventType
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPPlaybackProgressObserver
import com.cylara.cpc.cloudpathshared.CloudpathShared.CPPlaybackStatus
import com.cylara.cpc.core.entitledmetadata.CloudPathProgramMetadata
import com.cylara.cpc.core.entitledmetadata.CloudPathUserEntitlement
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.conversions.TveFunnelAction
import com.cylara.news.other.CPCHelper
import com.cylara.news.utils.Log

/**
 * The context is used only to obtain the LocalBroadcastManager instance; each receiver gets its
 * own context from onReceive, and cpcHelper is read only for the selected MVPD on load failures.
 */
class CpcEventManager(
    private val context: Context,
    private val cpcHelper: CPCHelper,
    private val tveViewModel: TveViewModel
) {
    /**
     * Shared analytics singleton, used only by the content-load failure branch.
     */
    private val analyticsManager = AnalyticsManager.getInstance()
    var isVisible = false

    /**
     * The receiver fields are initialised during construction, so this can be called any time
     * after the manager exists. Only broadcasts sent through LocalBroadcastManager in this process
     * reach these receivers.
     */
    fun registerCPCEventReceivers() {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        // The filter action is CPEventType.CPContentLoadStatus.toString(), and the receiver reads
        // its enum back from the bundle under that same string, so sender and receiver must use
        // the identical key.
        broadcastManager.registerReceiver(
            contentLoadStatus,
            IntentFilter(CPEventType.CPContentLoadStatus.toString())
        )
        broadcastManager.registerReceiver(
            playbackStatus,
            IntentFilter(CPEventType.CPPlaybackStatus.toString())
        )
        broadcastManager.registerReceiver(
            playbackProgressObserver,
            IntentFilter(CPEventType.CPPlaybackProgressObserver.toString())
        )
        broadcastManager.registerReceiver(
            errorObserver,
            IntentFilter(CPEventType.CPErrorObserver.toString())
        )
        broadcastManager.registerReceiver(
            contentType,
            IntentFilter(CPEventType.CPContentType.toString())
        )
        broadcastManager.registerReceiver(
            chromeCastState,
            IntentFilter(CPEventType.CPChromecastState.toString())
        )
        broadcastManager.registerReceiver(
            chromeCastSession,
            IntentFilter(CPEventType.CPChromecastSession.toString())
        )
        broadcastManager.registerReceiver(
            chromeCastMetadata,
            IntentFilter(CPEventType.CPChromecastMediaMetadata.toString())
        )
        broadcastManager.registerReceiver(
            adObserver,
            IntentFilter(CPEventType.CPAdObserver.toString())
        )
    }

    /**
     * Removes the same nine receivers registered above; the order differs from registration, but
     * each receiver is removed on its own, so order has no effect.
     */
    fun unregisterCPCEventReceivers() {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.unregisterReceiver(contentLoadStatus)
        broadcastManager.unregisterReceiver(playbackStatus)
        broadcastManager.unregisterReceiver(playbackProgressObserver)
        broadcastManager.unregisterReceiver(errorObserver)
        broadcastManager.unregisterReceiver(contentType)
        broadcastManager.unregisterReceiver(chromeCastMetadata)
        broadcastManager.unregisterReceiver(chromeCastSession)
        broadcastManager.unregisterReceiver(chromeCastState)
        broadcastManager.unregisterReceiver(adObserver)
    }

    /**
     * PlayerReady shows the playing state, and the two failure values send analytics and show
     * STATE_ERROR; any other load status leaves the UI unchanged.
     */
    private val contentLoadStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            // The cast is to a non-null CPContentLoadStatus, so a bundle with no value under this
            // key, or a value of another type, throws here instead of reaching the when.
            val type = intentBundle[CPEventType.CPContentLoadStatus.toString()] as CPContentLoadStatus
            when(type) {
                CPContentLoadStatus.CPContentLoadStatusPlayerReady -> {
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYING)
                }
                CPContentLoadStatus.CPContentLoadStatusFailure,
                CPContentLoadStatus.CPContentLoadStatusAuthZTokenFailure -> {
                    // The two funnel actions are sent only while an MVPD is selected; with none
                    // selected, analytics are skipped but the error state below is still set.
                    cpcHelper.selectedMvpd?.let { mvpd ->
                        analyticsManager.trackMvpdAsAction(
                            TveFunnelAction(
                                "Adobe Pass:Stream Auth Fail",
                                mvpd,
                                null,
                                null
                            )
                        )
                        analyticsManager.trackMvpdAsAction(
                            TveFunnelAction(
                                "Adobe Pass:Authorize:Fail",
                                mvpd
                            )
                        )
                    }
                    // Runs for both failure values whether or not the analytics above fired.
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_ERROR)
                }
                else -> {}
            }
        }
    }

    /**
     * Only Playing and Paused change the UI state; every other playback status leaves the current
     * state as it is.
     */
    private val playbackStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            val type = intentBundle[CPEventType.CPPlaybackStatus.toString()] as CPPlaybackStatus
            when(type) {
                CPPlaybackStatus.CPPlaybackStatusPlaying -> {
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYING)
                }
                CPPlaybackStatus.CPPlaybackStatusPaused -> {
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_PAUSED)
                }
                else -> {}
            }
        }
    }

    /**
     * A missing location gets its own STATE_LOCATION_PERMISSION_ERROR. The eight listed CloudPath
     * errors share STATE_PLAYER_ERROR, which is a different state from the STATE_ERROR set on
     * content-load failure. Any other error value is ignored.
     */
    private val errorObserver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            val type = intentBundle[CPEventType.CPErrorObserver.toString()] as CPErrorObserver
            when(type) {
                CPErrorObserver.CPErrorObserverLocationNotAvailable -> {
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_LOCATION_PERMISSION_ERROR)
                }
                CPErrorObserver.CPErrorObserverEntitleDataIsNullError,
                CPErrorObserver.CloudPathAuthorizationError,
                CPErrorObserver.CloudPathVideoLoadError,
                CPErrorObserver.CloudPathTKXServerError,
                CPErrorObserver.CloudPathRatingLoadError,
                CPErrorObserver.CloudPathMPXError,
                CPErrorObserver.CloudpathDPIMMvpdListError,
                CPErrorObserver.CloudPathTVEEntitlementError -> {
                    tveViewModel.setPlayerUiState(TveViewModel.STATE_PLAYER_ERROR)
                }
                else -> {}
            }
        }
    }

    /**
     * Only a new-program event is read for a payload; every other listed progress event is just
     * logged by its enum name.
     */
    private val playbackProgressObserver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            val type = intentBundle[CPEventType.CPPlaybackProgressObserver.toString()] as CPPlaybackProgressObserver
            when(type) {
                CPPlaybackProgressObserver.CPPlaybackProgressObserverNewProgram -> {
                    // The payload is a Serializable HashMap stored under the key data. At runtime
                    // the cast checks only that it is a HashMap, not its key or value types.
                    val data: HashMap<Any, Any?> = intentBundle.getSerializable("data") as HashMap<Any, Any?>
                    // Both entries are cast to non-null types, so a missing key or a value of
                    // another type throws before setProgramInfo is reached.
                    val programMetadata = (data["cloudpathProgramMetadata"] as CloudPathProgramMetadata)
                    val userEntitlement = data["cloudpathUserEntitlement"] as CloudPathUserEntitlement
                    tveViewModel.setProgramInfo(
                        programMetadata = programMetadata,
                        userEntitlement = userEntitlement
                    )
                }
                CPPlaybackProgressObserver.CPPlaybackProgressObserverFirstFrame,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverUnknown,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverStarted,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverReachedTheEnd,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverBuffering,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverBitrateChanged,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverAuthKillSwitchOn,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverAuthKillSwitchOff,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverEndCard,
                CPPlaybackProgressObserver.CPPlaybackProgressObserverTrickplay -> {
                    // Uses the tag Content rather than LOG_TAG, so these lines are filtered
                    // separately from the bundle dumps.
                    Log.d("Content", type.name)
                }
                else -> {}
            }
        }
    }

    /**
     * The CTA is hidden during ads and slates and shown for Master content, so its visibility
     * always follows the most recent content-type broadcast; other content types leave it as it
     * is.
     */
    private val contentType = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            val type = intentBundle[CPEventType.CPContentType.toString()] as CPContentType
            when(type) {
                CPContentType.CPContentTypeAds,
                CPContentType.CPContentTypeSlate -> {
                    tveViewModel.setCtaVisibility(false)
                }
                CPContentType.CPContentTypeMaster -> {
                    tveViewModel.setCtaVisibility(true)
                }
                else -> {}
            }
        }
    }

    /**
     * Unlike the other receivers, this one does not log the bundle. An ad-break start stores that
     * break's click data in the view model, and either end event clears it to null.
     */
    private val adObserver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            val type = intentBundle[CPEventType.CPAdObserver.toString()] as CPAdObserver
            when(type) {
                CPAdObserver.CPAdObserverAdBreakInstance -> {
                    // Only the HashMap type is checked at runtime; a map whose keys or values are
                    // not Strings would still pass this cast.
                    val nesAdData = intentBundle.getSerializable("data") as HashMap<String, String?>
                    tveViewModel.setDaiClickData(nesAdData)
                }
                CPAdObserver.CPAdObserverAdBreakEnded,
                CPAdObserver.CPAdObserverAdBreakInstanceEnded -> {
                    tveViewModel.setDaiClickData(null)
                }
                else -> {}
            }
        }
    }

    /**
     * The bundle is logged, and its value cast, before the when, so a missing or wrong-typed value
     * throws here just as in the other receivers.
     */
    private val chromeCastState = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            val type = intentBundle[CPEventType.CPChromecastState.toString()] as CPChromecastState
            when(type) {
                CPChromecastState.CPChromecastStateNotCasting -> {

                }
                CPChromecastState.CPChromecastStateCasting -> {

                }
                CPChromecastState.CPChromecastStateSwitchingContent -> {

                }
                CPChromecastState.CPChromecastStateLoadingUnloading -> {

                }
                CPChromecastState.CPChromecastStateStarted -> {

                }
                CPChromecastState.CPChromecastStateStopped -> {

                }
                else -> {}
            }
        }
    }

    /**
     * Started and both resumed variants mark casting active. A failed start or resume, a
     * suspension or an end marks it inactive, so a suspended session counts as not casting.
     */
    private val chromeCastSession = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            val type = intentBundle[CPEventType.CPChromecastSession.toString()] as CPChromecastSession
            when(type) {
                CPChromecastSession.CPChromecastStateSessionStarted,
                CPChromecastSession.CPChromecastStateSessionResumed,
                CPChromecastSession.CPChromecastStateSessionResumedNotSuspended -> {
                    tveViewModel.setChromecastStatus(true)
                }
                CPChromecastSession.CPChromecastStateSessionStartFailed,
                CPChromecastSession.CPChromecastStateSessionResumeFailed,
                CPChromecastSession.CPChromecastStateSessionSuspended,
                CPChromecastSession.CPChromecastStateSessionEnded -> {
                    tveViewModel.setChromecastStatus(false)
                }
                else -> {}
            }
        }
    }

    /**
     * Follows the same log, key lookup and non-null cast as the other receivers, keyed on the
     * media-metadata event name.
     */
    private val chromeCastMetadata = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras == null) return
            val intentBundle: Bundle = intent.extras ?: return
            Log.d(LOG_TAG, intentBundle.toString())
            val type = intentBundle[CPEventType.CPChromecastMediaMetadata.toString()] as CPChromecastMediaMetadata
            when(type) {
                CPChromecastMediaMetadata.CPChromecastMetadataMovie -> {

                }
                CPChromecastMediaMetadata.CPChromecastMetadataTVSeries -> {

                }
                CPChromecastMediaMetadata.CPChromecastMetadataTVShow -> {

                }
                CPChromecastMediaMetadata.CPChromecastMetadataLiveLinear -> {

                }
                else -> {}
            }
        }
    }

    companion object {
        /**
         * Simple class name used as the tag for every bundle log in this class; the progress-event
         * logs use Content instead.
         */
        private val LOG_TAG: String =  CpcEventManager::class.java.simpleName
    }
}
