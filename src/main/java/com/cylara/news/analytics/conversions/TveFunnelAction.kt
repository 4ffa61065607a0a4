/*
 * Builds one TVE funnel action event for an Adobe Pass step tied to a given MVPD. Each constructor
 * calls the base with no title, records the action and stores the MVPD name under tve.passmvpd. It
 * then dispatches on the action string to a private helper that adds the keys for that outcome.
 * The four-argument constructor handles only the two local stream results, which also carry a call
 * sign and a DMA. The two-argument constructor handles authentication, authorization and MVPD
 * selection. An action that matches no branch yields only the shared context plus the MVPD name.
 */
package com.cylara.news.analytics.conversions

import androidx.annotation.StringDef
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.analytics.Actionable
import com.cylara.news.analytics.AnalyticsUtils
import java.util.Locale

/**
 * An [Actionable] class for TVE analytics.
 */
internal class TveFunnelAction : TveFunnel, Actionable {
    companion object {
        // TVE Action Metrics
        const val AUTHENTICATION_FAIL = "Adobe Pass:Authenticate:Fail"
        const val AUTHENTICATION_SUCCESS = "Adobe Pass:Authenticate:Success"
        const val AUTHORIZATION_FAIL = "Adobe Pass:Authorize:Fail"
        const val AUTHORIZATION_SUCCESS = "Adobe Pass:Authorize:Success"
        const val LOCAL_STREAM_AUTHORIZATION_FAIL = "Adobe Pass:Stream Auth Fail"
        const val LOCAL_STREAM_AUTHORIZATION_SUCCESS = "Adobe Pass:Stream Auth Success"
        const val MVPD_SELECTION = "Adobe Pass:[MVPD Name] Selected"
        private val MVPD_SELECTED = "tve.passselected"
    }

    /**
     * Starts as the constant passed in. Only MVPD selection replaces it afterwards.
     */
    @TveFunnelActionDef
    override var action: String

    /**
     * Any action other than the two local stream constants falls through the when without adding
     * keys. In that case callSigns and dma are ignored.
     */
    internal constructor(@TveFunnelActionWithExtraValues action: String, mvpd: MVPD, callSigns: String?, dma: String?) : super(null) {
        this.action = action
        put("tve.passmvpd", mvpd.name)
        when (action) {
            LOCAL_STREAM_AUTHORIZATION_SUCCESS -> trackLocalStreamAuthZSuccessWithMVPD(mvpd, callSigns, dma)
            LOCAL_STREAM_AUTHORIZATION_FAIL -> trackLocalStreamAuthZFailWithMVPD(mvpd, callSigns, dma)
        }
    }

    /**
     * Local stream constants passed here match no branch, so no call sign, DMA or localstream keys
     * are written for them.
     */
    internal constructor(action: String, mvpd: MVPD) : super(null) {
        this.action = action
        put("tve.passmvpd", mvpd.name)
        when (action) {

            AUTHORIZATION_SUCCESS -> trackAuthorizationSucessWithMVPD(mvpd)
            AUTHENTICATION_FAIL -> trackAuthenticationFailWithMVPD(mvpd)
            AUTHORIZATION_FAIL -> trackAuthorizationFailWithMVPD(mvpd)
            MVPD_SELECTION -> trackMvpdSelectedWithMvpd(mvpd)
            AUTHENTICATION_SUCCESS -> trackAuthenticationSuccessWithMVPDName(mvpd)
        }
    }

    /**
     * Track the MVPD select action for the selected `mvpd`
     *
     * @param mvpd
     */
    private fun trackMvpdSelectedWithMvpd(mvpd: MVPD) {
        put(MVPD_SELECTED, "true")
        // The stored action becomes the selection template formatted by AnalyticsUtils with the
        // MVPD name. It replaces the constant the constructor set.
        action = AnalyticsUtils.format("Adobe Pass:[MVPD Name] Selected", mvpd.name)
    }

    /**
     * Track authen success for the selected `mvpd`
     *
     * @param mvpd
     */
    private fun trackAuthenticationSuccessWithMVPDName(mvpd: MVPD) {
        // Authentication success and failure share tve.passauthen and are told apart by its text,
        // with a separate true flag for each. Only success records the MVPD id as tve.passguid.
        put("tve.passauthensuccess",  "true")
        put("tve.passauthen",  "Authenticated")
        put("tve.passguid",  mvpd.id)
    }

    /**
     * Track authen fail for the selected `mvpd`
     *
     * @param mvpd
     */
    private fun trackAuthenticationFailWithMVPD(mvpd: MVPD) {
        put("tve.passauthenfail",  "true")
        put("tve.passauthen",  "Not Authenticated")
    }

    /**
     * Track authorization success for the selected `mvpd`
     *
     * @param mvpd
     */
    private fun trackAuthorizationSucessWithMVPD(mvpd: MVPD) {
        // Authorization follows the same pattern: a flag per outcome, a shared tve.passauthorize
        // text, and the MVPD id only on success.
        put("tve.passauthorizesuccess",  "true")
        put("tve.passauthorize",  "Authorized")
        put("tve.passguid",  mvpd.id)
    }

    /**
     * Track authorization fail for the selected `mvpd`
     *
     * @param mvpd
     */
    private fun trackAuthorizationFailWithMVPD(mvpd: MVPD) {
        put("tve.passauthorizefail",  "true")
        put("tve.passauthorize",  "Not Authorized")
        put("tve.fail",  "")
    }


    /**
     * Track local authorization sucess for the selected `mvpd`
     *
     * @param mvpd, mvpdCallSign, dma
     */
    private fun trackLocalStreamAuthZSuccessWithMVPD(mvpd: MVPD, mvpdCallSign: String?, dma: String?) {
        put("tve.localstream",  "true")
        put("tve.passguid",  mvpd.id)
        // A null call sign is stored as an empty string. Otherwise it is lowercased using the
        // device's default locale.
        put("tve.homecallsign",  if (mvpdCallSign != null) mvpdCallSign.toLowerCase(Locale.getDefault()) else "")
        put("tve.dma",  dma ?: "")
    }


    /**
     * Track local authorization fail for the selected `mvpd`
     *
     * @param mvpd, mvpdCallSign, dma
     */
    private fun trackLocalStreamAuthZFailWithMVPD(mvpd: MVPD, mvpdCallSign: String?, dma: String?) {
        put("tve.localstream",  "false")
        put("tve.passguid",  mvpd.id)
        // Unlike the success path, the call sign keeps the case it was given. A null call sign or
        // DMA becomes an empty string.
        put("tve.homecallsign",  mvpdCallSign ?: "")
        put("tve.fail",  "")
        put("tve.dma", dma  ?: "")

    }
    /**
     * With source retention and StringDef, lint can flag action values outside the five non-local
     * constants. The annotation has no effect at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(
        AUTHORIZATION_SUCCESS,
        AUTHENTICATION_FAIL,
        AUTHORIZATION_FAIL,
        MVPD_SELECTION,
        AUTHENTICATION_SUCCESS
    )
    private annotation class TveFunnelActionDef

    /**
     * Meta-annotated with TveFunnelActionDef, this lists the two local stream constants. It marks
     * the action parameter of the four-argument constructor.
     */
    @TveFunnelActionDef
    @StringDef(LOCAL_STREAM_AUTHORIZATION_SUCCESS, LOCAL_STREAM_AUTHORIZATION_FAIL)
    private annotation class TveFunnelActionWithExtraValues
}
