package com.cylara.news.other

import android.media.AudioManager

/**
 * Audio focus for the app's players: one listener holds focus at a time.
 */
interface IAudioFocusManager {

    /**
     * @return AudioManager.AUDIOFOCUS_REQUEST_GRANTED, _FAILED or _DELAYED
     */
    fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int

    fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener)
}
