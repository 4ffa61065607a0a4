package com.cylara.news.newnav

import com.cylara.news.fragment.NbcFragment

/**
 * A screen that reports its page view itself, through track(), once its content is shown.
 */
abstract class TrackableFragment : NbcFragment() {

    protected abstract fun track()
}
