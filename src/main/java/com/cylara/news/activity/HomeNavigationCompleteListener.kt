/*
 * Once the Boolean task finishes, whatever its result, applies remote-config test values from it
 * and then sends the splash screen home.
 */
package com.cylara.news.activity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.cylara.news.other.NBCRemoteConfig

internal class HomeNavigationCompleteListener(private val activity: SplashActivity) : OnCompleteListener<Boolean> {

    override fun onComplete(task: Task<Boolean>) {
        NBCRemoteConfig.updateTestValues(activity, task)
        activity.navigateToHome()
    }
}
