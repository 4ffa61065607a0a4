/*
 * Builds a TVE funnel page-view event whose page name is also passed to the base as the title, so
 * tve.title carries it too. The init block adds a flag for each page. Provider sign-in also stores
 * the MVPD name when one is given, and the selector page sets its own flag. The alternate-provider
 * page, or any unlisted name, adds nothing beyond the shared context.
 */
package com.cylara.news.analytics.conversions

import androidx.annotation.StringDef
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.analytics.Viewable

/**
 * A [Viewable] class for TVE analytics.
 */
internal class TveFunnelPageView(@PageNameDef override val pageName: String, mvpd: MVPD?) : TveFunnel(pageName),
    Viewable {
    companion object {
        // TVE PageName Metrics
        const val CHOOSE_ALTERNATE_PROVIDER = "Choose Alternate Provider"
        const val OPEN_MVPD_SELECTOR = "Open MVPD Selector"
        const val PROVIDER_SIGN_IN = "Provider Sign-In"
    }

    init {
        when (this.pageName) {
            PROVIDER_SIGN_IN -> {
                put("tve.passsignin", "true")
                mvpd?.let { put("tve.passmvpd",  it.name) }
            }
            OPEN_MVPD_SELECTOR -> put("tve.passmvpdselector", "true")
            CHOOSE_ALTERNATE_PROVIDER -> {
            }
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    @StringDef(PROVIDER_SIGN_IN, OPEN_MVPD_SELECTOR, CHOOSE_ALTERNATE_PROVIDER)
    internal annotation class PageNameDef
}
