/*
 * Fetches navigation-menu modules through the shared API service and publishes each result as a
 * Resource success or error on LiveData. Non-null successful bodies are also written into the
 * Global article store, keyed by section id or by the live-context key. getLatestModule starts the
 * section fetch and the latest-stories fetch together and joins them with a MediatorLiveData. It
 * trims the latest module, inserts it into the section's module list, and re-stores the merged
 * result. liveContextData is one object-wide instance, so every live-context request reports to
 * the same observers.
 */
package com.cylara.news.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.cylara.news.api.ApiClient
import com.cylara.news.api.NbcApiService
import com.cylara.news.data.Resource
import com.cylara.news.data.Status
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.other.Global
import com.cylara.news.other.NbcErrorResponseCaller
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ArticleRepository {
    private val apiService: NbcApiService = ApiClient.nbcApiService
    /**
     * Shared by every call of getLiveContextBarArticles, so a later response replaces an earlier
     * one for all observers.
     */
    val liveContextData = MutableLiveData<Resource<NavigationMenuModule?>>()

    fun getLiveContextBarArticles(url: String): LiveData<Resource<NavigationMenuModule?>> {
        apiService.getArticles(url).enqueue(object : Callback<NavigationMenuModule?> {
            override fun onResponse(
                call: Call<NavigationMenuModule?>,
                response: Response<NavigationMenuModule?>
            ) {
                response.body()?.let { Global.getInstance().putArticles(InMemoryArticleCache.KEY_LIVE_CONTEXT, it) }
                liveContextData.postValue(Resource.success(response.body()))
            }

            override fun onFailure(call: Call<NavigationMenuModule?>, t: Throwable) {
                liveContextData.postValue(Resource.error(t, null))
            }
        })
        return liveContextData
    }

    /**
     * Returns a fresh LiveData per call; a failure also logs the request URL before posting the
     * error.
     */
    fun getArticles(section: NewsSection): LiveData<Resource<NavigationMenuModule?>> {
        val data = MutableLiveData<Resource<NavigationMenuModule?>>()
        apiService.getArticles(section.location).enqueue(object : Callback<NavigationMenuModule?> {
            override fun onResponse(
                call: Call<NavigationMenuModule?>,
                response: Response<NavigationMenuModule?>
            ) {
                response.body()?.let { Global.getInstance().putArticles(section.id, it) }
                data.postValue(Resource.success(response.body()))
            }

            override fun onFailure(call: Call<NavigationMenuModule?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                data.postValue(Resource.error(t, null))
            }
        })
        return data
    }

    /**
     * With the default of 0 there is no retry; with 2, up to three attempts run and the error is
     * emitted only after the third failure, each failure being logged.
     */
    fun getLatestStories(url: String, maxRetryCount: Int = 0): LiveData<Resource<NavigationMenuModule?>> {
        val data = MutableLiveData<Resource<NavigationMenuModule?>>()
        // Local to this call and captured by the callback, so each invocation counts its own
        // retries.
        var retryCount = 0

        apiService.getArticles(url).enqueue(object : Callback<NavigationMenuModule?> {
            override fun onResponse(
                call: Call<NavigationMenuModule?>,
                response: Response<NavigationMenuModule?>
            ) {
                // Uses setValue, so this callback must run on the main thread, unlike the
                // postValue calls above.
                data.setValue(Resource.success(response.body()))
            }

            override fun onFailure(call: Call<NavigationMenuModule?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                if (retryCount < maxRetryCount) {
                    // A Retrofit Call can be executed only once, so the retry enqueues a clone
                    // with this same callback.
                    retryCount++
                    call.clone().enqueue(this)
                } else {
                    data.setValue(Resource.error(t, null))
                }
            }
        })
        return data
    }

    fun getLatestModule(section: NewsSection, latestStoriesUrl: String): MediatorLiveData<Resource<NavigationMenuModule?>> {
        val data = MediatorLiveData<Resource<NavigationMenuModule?>>()
        // Both stay null until their source first emits, so merge does nothing until both requests
        // have answered.
        var homeModulesServiceCall: Resource<NavigationMenuModule?>? = null
        var latestStoriesServiceCall: Resource<NavigationMenuModule?>? = null

        fun merge() {
            if (homeModulesServiceCall != null && latestStoriesServiceCall != null) {
                val module = homeModulesServiceCall!!.data
                val latestModule = latestStoriesServiceCall!!.data

                val success = Status.SUCCESS
                if (homeModulesServiceCall!!.status === success && latestStoriesServiceCall!!.status === success && module != null && latestModule != null) {
                    val latestModules: MutableList<ItemModule> = latestModule.modules
                    val localLatestModule = latestModules.firstOrNull()
                    // Keeps only the first five items of the latest module; with 8 items, the last
                    // 3 are removed.
                    localLatestModule?.items.takeIf { it != null && it.size > 5 }?.removeAll((localLatestModule?.items?.takeLast(localLatestModule?.items?.size!! - 5))!!)
                    // Gives the module the latest-stories URL as its location when it has none.
                    if (localLatestModule?.location.isNullOrEmpty() && (localLatestModule != null)) localLatestModule.location = latestStoriesUrl

                    // Inserts the latest module right after the top-stories module, or at index 2
                    // when no top-stories module exists, capped at the end of the list.
                    localLatestModule?.let { module.modules.add(minOf(getTopNewIndex(module.modules) + 1, module.modules.size), it) }
                    // Overwrites the entry getArticles already stored for this section with the
                    // merged list.
                    Global.getInstance().putArticles(section.id, module)

                    // Emits the home resource itself, whose data now holds the inserted module
                    // because the list was changed in place.
                    data.setValue(homeModulesServiceCall)

                } else {
                    // Prefers the section request's error and falls back to the latest-stories
                    // error.
                    val error = if (homeModulesServiceCall!!.error != null) homeModulesServiceCall!!.error else latestStoriesServiceCall!!.error
                    data.setValue(Resource.error(error, null))
                }
            }
        }

        // Adding the sources calls getArticles and getLatestStories, which enqueue both requests
        // immediately; latest stories gets no retries here.
        data.addSource(getArticles(section)) {
            homeModulesServiceCall = it
            merge()
        }

        data.addSource(getLatestStories(latestStoriesUrl)) {
            latestStoriesServiceCall = it
            merge()
        }

        return data
    }

    /**
     * Returns the index of the first module whose mapping matches the path ignoring case.
     */
    private fun getTopNewIndex(modules: Iterable<ItemModule>): Int {
        modules.forEachIndexed { index, itemModule ->
            if (itemModule.mapping.equals("/home/top-stories", true)) {
                return index
            }
        }
        // Default to 1 if the module isn't found.
        return 1
    }
}
