/*
 * Holds and releases media audio focus through the system AudioManager, using the
 * AudioFocusRequest API on Android 8.0 (API 26) and above and the listener-based API below that.
 * requestAudioFocus stores the request or listener, and abandonAudioFocus later uses it to release
 * focus. The single instance from getInstance carries that state between calls.
 */
package com.cylara.news.other

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class AudioFocusManager private constructor(context: Context) : IAudioFocusManager {
    private val audioManager: AudioManager
    /**
     * Set only on API 26 and above. abandonAudioFocusRequest needs this same object to release
     * focus, so it is kept rather than rebuilt.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun requestAudioFocus(listener: AudioManager.OnAudioFocusChangeListener): Int {
        // Releases focus for the previously stored listener before replacing it, so only one
        // listener is tracked at a time.
        audioFocusListener?.run {
            abandonAudioFocus(this)
        }
        audioFocusListener = listener
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            val attributesBuilder = AudioAttributes.Builder()
            attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA)
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)

            builder.setAudioAttributes(attributesBuilder.build())
            // With delayed gain accepted, the request may return AUDIOFOCUS_REQUEST_DELAYED, and
            // focus then arrives later through the listener.
            builder.setAcceptsDelayedFocusGain(true)
            // Focus change callbacks are delivered on the main thread.
            builder.setOnAudioFocusChangeListener(listener, Handler(Looper.getMainLooper()))
            audioFocusRequest = builder.build()
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    override fun abandonAudioFocus(listener: AudioManager.OnAudioFocusChangeListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.run {
                audioManager.abandonAudioFocusRequest(this)
            }
            audioFocusRequest = null
        } else {
            audioManager.abandonAudioFocus(listener)
            audioFocusListener = null
        }
    }

    companion object {
        private var instance: AudioFocusManager? = null

        fun getInstance(context: Context): AudioFocusManager {
            // Keeps the application context rather than the one passed in, so the long-lived
            // instance does not hold an Activity.
            if (instance == null) {
                instance = AudioFocusManager(context.applicationContext)
            }
            return instance as AudioFocusManager
        }
    }
}
