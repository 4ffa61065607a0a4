package com.cylara.news.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Activity-scoped state shared by a video player and the video description under it: true while
 * the main video plays, false while an ad plays or playback stops.
 */
class DescriptionTextViewModel : ViewModel() {

    /**
     * Posted from the player, so only the latest of several quick posts reaches observers.
     */
    private val videoPlaying = MutableLiveData<Boolean>()

    fun isVideoPlaying(): MutableLiveData<Boolean> = videoPlaying
}
