/*
 * Holds the TVE player screen's observable state in LiveData: a UiState integer, Chromecast
 * connection, call-to-action visibility and metadata, program info and ad click data. The init
 * block starts the state at STATE_LOADING; later states come from callers through
 * setPlayerUiState, and isPlaying reads them back. Call-to-action metadata is fetched
 * asynchronously over Retrofit into the one shared ctaLiveData, which is why those callbacks use
 * postValue while the other setters assign value directly.
 */
package com.cylara.news.tve

import android.app.Application
import androidx.annotation.IntDef
import androidx.lifecycle.MutableLiveData
import com.cylara.cpc.core.entitledmetadata.CloudPathProgramMetadata
import com.cylara.cpc.core.entitledmetadata.CloudPathUserEntitlement
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.api.ApiClient
import com.cylara.news.model.tve.cta.CtaMetaData
import com.cylara.news.tve.dai.DaiData
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.NbcAndroidViewModel
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TveViewModel(application: Application) : NbcAndroidViewModel(application) {
    /**
     * UiState limits the Int passed to setPlayerUiState to the companion's constants; with SOURCE
     * retention this is checked only by lint, not at run time.
     */
    @IntDef(
        STATE_LOADING,
        STATE_LOCATION_PERMISSION_ERROR,
        STATE_LOCATION_ACCESS_ERROR,
        STATE_CONFIG_ERROR,
        STATE_UNAUTHENTICATED,
        STATE_PLAYER_ERROR,
        STATE_ERROR,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_BROADCAST_OVER,
        STATE_NOT_IN_AUTO_PLAY,
        STATE_LOCATION_PERMISSION_ERROR_LCB_ON,
        STATE_UNAUTHENTICATED_LCB_ON
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class UiState

    val playerUiState = MutableLiveData<Int>()
    val chromecastStatus = MutableLiveData<Boolean>()
    val isCtaVisible = MutableLiveData<Boolean>()
    val ctaLiveData = MutableLiveData<CtaMetaData>()
    val programInfo = MutableLiveData<ProgramInfo>()
    val daiClickLiveData = MutableLiveData<DaiData?>()

    /**
     * The manifest reference is taken once, when the view model is built.
     */
    private val manifest = ManifestUtils.getInstance().manifest
    var isOmnitureSend = false
    var hasActiveCta = false


    init {
        setPlayerUiState(STATE_LOADING)
    }

    fun setPlayerUiState(@UiState state: Int) {
        playerUiState.value = state
    }

    fun isChromeCastEnabled(): Boolean {
        return manifest.tve.isChromeCastEnable
    }

    fun setChromecastStatus(isConnected: Boolean) {
        chromecastStatus.value = isConnected
    }

    fun setCtaVisibility(isVisible: Boolean) {
        // Any visibility change, shown or hidden, clears hasActiveCta.
        hasActiveCta = false
        isCtaVisible.value = isVisible
    }

    fun setProgramInfo(
        programMetadata: CloudPathProgramMetadata,
        userEntitlement: CloudPathUserEntitlement
    ) {
        programInfo.value = ProgramInfo(programMetadata, userEntitlement)
    }

    fun isPlaying(): Boolean {
        // Paused counts as playing, so the player is treated as active in both STATE_PLAYING (7)
        // and STATE_PAUSED (8).
        return playerUiState.value == STATE_PLAYING || playerUiState.value == STATE_PAUSED
    }

    /**
     * Returns the same ctaLiveData on every call; the request runs only when the program has a
     * displayCallToAction, and its result arrives later through postValue, null on failure or a
     * non-success response. Without a CTA nothing is posted and observers keep the previous value.
     */
    fun getInStreamCtaMetaData(programMetadata: CloudPathProgramMetadata): MutableLiveData<CtaMetaData> {
        programMetadata.displayCallToAction?.let { cta ->
            ApiClient.cpcApiService.getCtaMetaData(cta)
                .enqueue(object : Callback<CtaMetaData> {
                    override fun onFailure(call: Call<CtaMetaData>, t: Throwable) {
                        Log.e("MetaData", t.message)
                        ctaLiveData.postValue(null)
                    }

                    override fun onResponse(
                        call: Call<CtaMetaData>,
                        response: Response<CtaMetaData>
                    ) {
                        if (response.isSuccessful) {
                            Log.e("MetaData", response.body().toString())
                            ctaLiveData.postValue(response.body())
                        } else {
                            Log.e("MetaData", "some failure in success")
                            ctaLiveData.postValue(null)
                        }
                    }
                })
            return ctaLiveData
        }

        return ctaLiveData
    }

    fun isInvalid(mvpd: MVPD?): Boolean {
        // True when mvpd is null or its id or ttl is null or empty; e.g. id "x" with ttl "" gives
        // true. The non-short-circuit or evaluates both sides.
        return mvpd?.id.isNullOrEmpty() or mvpd?.ttl.isNullOrEmpty()
    }


    companion object {
        const val STATE_LOADING = 0
        const val STATE_LOCATION_PERMISSION_ERROR = 1
        const val STATE_LOCATION_ACCESS_ERROR = 2
        const val STATE_CONFIG_ERROR = 3
        const val STATE_UNAUTHENTICATED = 4
        const val STATE_PLAYER_ERROR = 5
        const val STATE_ERROR = 6
        const val STATE_PLAYING = 7
        const val STATE_PAUSED = 8
        const val STATE_BROADCAST_OVER = 9
        const val STATE_NOT_IN_AUTO_PLAY = 10
        const val STATE_LOCATION_PERMISSION_ERROR_LCB_ON = 11
        const val STATE_UNAUTHENTICATED_LCB_ON = 12
    }

    /**
     * A null map clears the click data; otherwise the CPAdURL and CPADTrackingURL entries are
     * wrapped in DaiData, each null when its key is missing.
     */
    fun setDaiClickData(dataMap: HashMap<String, String?>?) {
        if (dataMap == null) {
            daiClickLiveData.value = null
        } else {
            val url = dataMap["CPAdURL"]
            val trackingURL = dataMap["CPADTrackingURL"]
            daiClickLiveData.value = DaiData(
                url, trackingURL
            )
        }
    }
}
