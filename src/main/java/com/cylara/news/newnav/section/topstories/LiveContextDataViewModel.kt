/*
 * Keeps the live context bar data for a screen as LiveData fetched through ArticleRepository, and
 * re-runs the fetch on a repeating timer while an observed lifecycle is started. The first fetch
 * runs when the view model is built, and its result becomes liveContextData. The timer is created
 * on ON_START and cancelled on ON_STOP, so initTimer must run before stopTimer. Each timer tick
 * calls the same fetch, but only the first call's result is assigned to liveContextData.
 */
package com.cylara.news.newnav.section.topstories

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.OnLifecycleEvent
import com.cylara.news.data.Resource
import com.cylara.news.data.repository.ArticleRepository
import com.cylara.news.model.LeadMedia
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.utils.ManifestUtils
import java.util.Timer
import java.util.TimerTask

class LiveContextDataViewModel : androidx.lifecycle.ViewModel(), LifecycleObserver {

    companion object {
        private const val LIVE_CONTEXT_BAR_REFRESH_INTERVAL =
            2 * 60 * 1000L // 2 minutes, in milliseconds

        /**
         * Returns VISIBLE only when leadMedia is non-null, the user is not authenticated, TVE is
         * not selected and the media is a market newscast; otherwise GONE. For example,
         * authStatus=false, isTveSelected=false, isMarketNewsCast=true gives VISIBLE, and flipping
         * authStatus to true gives GONE.
         */
        fun getRedDotVisibility(authStatus: Boolean, leadMedia: LeadMedia?, isTveSelected: Boolean) :Int{
            var redDotTitleVisibility: Int = View.GONE
            if (leadMedia != null && !authStatus &&
                !isTveSelected && leadMedia.isMarketNewsCast && !((authStatus) || (isTveSelected))) {
                redDotTitleVisibility = View.VISIBLE
            }
            return redDotTitleVisibility
        }

    }

    @Suppress("UNCHECKED_CAST")
    var liveContextData: LiveData<Resource<NavigationMenuModule>> = refreshLiveContextData() as LiveData<Resource<NavigationMenuModule>>
        private set
    private lateinit var timer: Timer

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun initTimer() {
        // A fresh Timer is made on every ON_START because a cancelled java.util.Timer cannot be
        // scheduled again. The first delay equals the period, so the first refresh comes two
        // minutes after start, not at once. The task runs on the timer's own thread.
        timer = Timer()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                refreshLiveContextData()
            }
        }, LIVE_CONTEXT_BAR_REFRESH_INTERVAL, LIVE_CONTEXT_BAR_REFRESH_INTERVAL)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopTimer() {
        // Needs initTimer to have run first, because reading an unassigned lateinit property
        // throws.
        timer.cancel()
    }

    /**
     * The URL is read from the manifest singleton on every call.
     */
    fun refreshLiveContextData() = ArticleRepository.getLiveContextBarArticles(
        ManifestUtils.getInstance().manifest.appUrls.liveContext
    )

}
