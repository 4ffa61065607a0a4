/*
 * Once the Boolean task finishes, whether it succeeded or not, it hands the task and the
 * onboarding activity to NBCRemoteConfig.updateTestValues and then asks the activity to navigate
 * home.
 */
package com.cylara.news.onboarding

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.cylara.news.other.NBCRemoteConfig

class HomeLaunchConfigListener<TResult>(private val activity: OnBoardingActivity) : OnCompleteListener<Boolean> {

    override fun onComplete(it: Task<Boolean>) {
        NBCRemoteConfig.updateTestValues(activity, it)
        activity.navigateToHome()
    }
}
