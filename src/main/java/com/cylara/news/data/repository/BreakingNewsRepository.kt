/*
 * Loads breaking news from the manifest's breaking URL and publishes it, stamped with its arrival
 * time, on one object-wide LiveData. A non-refresh request is answered from memory when the
 * elapsed flag in preferences is set or the held value is under two minutes old; it re-emits the
 * current value instead of fetching. After each successful response a delayed runnable sets that
 * flag and re-emits the value, so observers are prompted again. The delay is twenty seconds during
 * a live World Cup game, otherwise the manifest's elapsed time.
 */
package com.cylara.news.data.repository

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cylara.news.api.ApiClient
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object BreakingNewsRepository {
    private var breakingNewsLiveData = MutableLiveData<BreakingNews?>()
    /**
     * The no-argument Handler posts to the looper of the thread that first initializes this
     * object.
     */
    private var handler = Handler()
    private val runnable: Runnable = Runnable {
        SharedPreferences.getInstance().put(IS_TIME_ELAPSED, true)
        // Setting the same value again notifies observers with no new data.
        breakingNewsLiveData.setValue(breakingNewsLiveData.getValue())
    }
    private const val TWO_MINUTES = 120000
    private const val TWENTY_SECONDS = 20000
    const val IS_TIME_ELAPSED = "IS_TIME_ELAPSED"

    fun getBreakingNewsLiveData(): LiveData<BreakingNews?> = breakingNewsLiveData

    fun getBreakingNewsData(isRefresh: Boolean) {
        // With now at 1,000,000 ms the cutoff is 880,000, so a value stamped 900,000 is fresh and
        // no request is made.
        val freshnessCutoff = System.currentTimeMillis() - TWO_MINUTES
        // A refresh skips both early returns and always fetches.
        if (!isRefresh) {
            if (SharedPreferences
                    .getInstance().getBoolean(IS_TIME_ELAPSED, false)
            ) {
                breakingNewsLiveData.value = breakingNewsLiveData.value
                return
            }
            if (breakingNewsLiveData.value != null && freshnessCutoff < breakingNewsLiveData.value!!.time) {
                breakingNewsLiveData.value = breakingNewsLiveData.value
                return
            }
        }
        val breakingNewsURL =
            ManifestUtils.getInstance().getManifest().appUrls.breaking
        val callback: Callback<NavigationMenuModule?> =
            object : Callback<NavigationMenuModule?> {
                override fun onResponse(
                    call: Call<NavigationMenuModule?>?,
                    response: Response<NavigationMenuModule?>?,
                ) {
                    val breakingNews = BreakingNews()
                    breakingNews.navigationMenuModule = response?.body()
                    breakingNews.time = System.currentTimeMillis()
                    breakingNewsLiveData.setValue(breakingNews)
                    // isWorldCupEnabled reads the value just set, so it reflects this response; a
                    // manifest time of 60 gives 60,000 ms.
                    val wiatingTime: Int = if (isWorldCupEnabled) TWENTY_SECONDS else ManifestUtils
                        .getInstance().breakingNewsElapsedTime * 1000
                    handler.postDelayed(runnable, wiatingTime.toLong())
                }

                override fun onFailure(call: Call<NavigationMenuModule?>?, t: Throwable?) {
                    // A failure replaces any held value with null, so the freshness check cannot
                    // short-circuit the next call.
                    breakingNewsLiveData.setValue(null)
                }
            }
        ApiClient.nbcApiService.getBreakingNewsData(breakingNewsURL).enqueue(callback)
    }

    /**
     * True only when the first item of the first module has a game in progress and the manifest
     * enables the World Cup event.
     */
    private val isWorldCupEnabled: Boolean
        private get() {
            var isWorldCup = false
            if (breakingNewsLiveData.getValue() != null &&
                breakingNewsLiveData.getValue()?.navigationMenuModule != null &&
                breakingNewsLiveData.getValue()?.navigationMenuModule?.modules != null &&
                breakingNewsLiveData.getValue()?.navigationMenuModule?.modules!!.size > 0 &&
                breakingNewsLiveData.getValue()?.navigationMenuModule?.modules!!.get(0).items != null &&
                breakingNewsLiveData.getValue()?.navigationMenuModule?.modules!!.get(0).items.size > 0 &&
                breakingNewsLiveData.getValue()?.navigationMenuModule?.modules!!.get(0).items.get(0).gameInProgress
            ) {
                isWorldCup = ManifestUtils
                    .getInstance().getManifest().specialEvents.worldCupEvent.isEnable
            }
            return isWorldCup
        }

    class BreakingNews {
        /**
         * Epoch milliseconds of the successful response, compared against the two-minute cutoff.
         */
        var time: Long = 0
        var navigationMenuModule: NavigationMenuModule? = null
    }
}
