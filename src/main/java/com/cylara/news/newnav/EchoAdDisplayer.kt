package com.cylara.news.newnav

import com.cylara.news.view.NBCAdView

/**
 * A list that can take over a banner ad: the banner first shows above the list and, once the user
 * scrolls, moves into the list's ad row.
 */
interface EchoAdDisplayer {
    fun displayAd(bannerAd: NBCAdView)

    fun removeAd()
}
