/*
 * Handles the Retrofit result of the navigation request made for LoadNavigationMenuTask. A
 * successful response stores the menus in NavigationManager and saves them as JSON in
 * SharedPreferences. Every result goes back to the UI through the activity's main-thread handler.
 * Success marks the menu as loaded in the view model, an exception from findHomeSection restarts
 * the application with its message, and any other outcome shows the activity's error dialog.
 */
package com.cylara.news.onboarding

import com.google.gson.Gson
import com.cylara.news.model.NavigationResponse
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.SharedPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NavigationMenuCallback constructor(val task: LoadNavigationMenuTask) : Callback<NavigationResponse> {

    override fun onResponse(call: Call<NavigationResponse>, response: Response<NavigationResponse>) {
        if (response.isSuccessful) {
            if (response.body() != null) {
                NavigationManager.getInstance().setNavigationMenus(response.body()!!)
                SharedPreferences.getInstance().put("navigation_response", Gson().toJson(response.body()))

                val manager = NavigationManager.getInstance()
                try {
                    // When findHomeSection throws, the catch below restarts the application rather
                    // than marking the menu loaded.
                    manager.findHomeSection()
                    task.activity.handler.post {
                        // Each posted block checks cancelThreads first, so a back press that asked
                        // background work to stop keeps these results from reaching the view model
                        // or activity.
                        if (task.activity.onBoardingViewModel.cancelThreads) return@post

                        task.activity.onBoardingViewModel.setNavigationMenuLoaded(true)
                    }
                } catch (e: Exception) {
                    task.activity.handler.post {
                        if (task.activity.onBoardingViewModel.cancelThreads) return@post

                        task.activity.restartApplication(e.message)
                    }
                }
                // Returning here skips the error dialog below, which is reached only by a
                // non-successful response or a null body.
                return
            }
        } else {
            NbcErrorResponseCaller.logError(call.request().url().toString(), response)
        }
        // A successful response with a null body comes here without logging and shows the same
        // dialog.
        task.activity.handler.post { task.activity.finishActivity(task.url, response) }
    }

    override fun onFailure(call: Call<NavigationResponse>, t: Throwable) {
        NbcErrorResponseCaller.logError(call.request().url().toString(), t)
        task.activity.handler.post { task.activity.finishActivity(task.url, t) }
    }

}
