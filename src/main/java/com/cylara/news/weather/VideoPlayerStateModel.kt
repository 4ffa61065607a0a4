/*
 * Shares whether the video player is full screen through a LiveData flag, which
 * setPlayerFullScreen sets on the main thread.
 */
package com.cylara.news.weather

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.cylara.news.viewmodel.NbcAndroidViewModel

class VideoPlayerStateModel(application: Application): NbcAndroidViewModel(application) {

    var isVideoFullScreen :MutableLiveData<Boolean> = MutableLiveData()

    fun setPlayerFullScreen(isFullScreen : Boolean){
        isVideoFullScreen.value = isFullScreen
    }
}
