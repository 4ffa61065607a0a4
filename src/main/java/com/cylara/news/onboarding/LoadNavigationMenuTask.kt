package com.cylara.news.onboarding

import com.cylara.news.api.ApiClient
import java.io.IOException

/**
 * Loads the navigation menu on the thread it runs on; NavigationMenuCallback stores the result and
 * reports back to the activity on the main thread.
 */
class LoadNavigationMenuTask(val activity: OnBoardingActivity, val url: String) : Runnable {

    override fun run() {
        if (activity.onBoardingViewModel.cancelThreads) {
            return
        }
        // execute() is synchronous and blocks this thread until the response arrives.
        val call = ApiClient.nbcApiService.getNavigationResponse(url)
        val callback = NavigationMenuCallback(this)
        try {
            callback.onResponse(call, call.execute())
        } catch (e: IOException) {
            callback.onFailure(call, e)
        } catch (e: RuntimeException) {
            callback.onFailure(call, e)
        }
    }
}
