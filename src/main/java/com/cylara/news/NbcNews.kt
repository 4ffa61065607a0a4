/*
 * Application subclass that, when the process starts, publishes itself as the shared instance and
 * then prepares preferences, locale, the Fresco image pipeline, the notification channel, Urban
 * Airship push handling and Firebase remote config, in that order. The companion's nbcNews is set
 * only inside onCreate, so code that reads it, such as the lazily built AnalyticsManager, must run
 * after onCreate has started.
 */
package com.cylara.news

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import com.cylara.news.other.NBCRemoteConfig
import com.cylara.news.receiver.NbcMessageReceiver
import com.cylara.news.utils.LocaleManager
import com.cylara.news.utils.NbcUANotificationProvider
import com.cylara.news.utils.SharedPreferences
import com.urbanairship.UAirship

/**
 * The application: sets up what every screen, receiver and service expects to be ready.
 */
class NbcNews : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before the other steps so anything they start can already reach the instance;
        // reading nbcNews before this throws UninitializedPropertyAccessException.
        nbcNews = this
        SharedPreferences.init(this)
        LocaleManager.updateLocale(this)
        initFresco()
        createNotificationChannel()
        initUrbanAirship()
        NBCRemoteConfig.setFirebaseRemoteConfig()
    }

    /**
     * Images decode in Java only: no native memory chunks or transcoder.
     */
    private fun initFresco() {
        val config = ImagePipelineConfig.newBuilder(this)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .experiment().setNativeCodeDisabled(true)
            .build()
        // The null keeps the default Drawee settings and false stops Fresco from loading native
        // code, matching the Java-only pipeline built above.
        Fresco.initialize(this, config, null, false)
    }

    /**
     * Weather alert and foreground service notifications are posted on a channel whose id is the
     * package name.
     */
    private fun createNotificationChannel() {
        // Channels exist only from Android O; older versions post notifications without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(packageName, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    private fun initUrbanAirship() {
        // shared() depends on takeOff having run, so these two calls must stay in this order.
        UAirship.takeOff(this)
        val airship = UAirship.shared()
        val messageReceiver = NbcMessageReceiver(this)
        airship.channel.addChannelListener(messageReceiver)
        airship.pushManager.addPushListener(messageReceiver)
        airship.pushManager.setNotificationListener(messageReceiver)
        airship.pushManager.setNotificationProvider(
            NbcUANotificationProvider(this, airship.airshipConfigOptions))
    }

    companion object {
        lateinit var nbcNews: NbcNews
            private set

        /**
         * Renamed for Java because the nbcNews property getter already compiles to getNbcNews().
         */
        @JvmName("nbcNewsInstance")
        fun getNbcNews(): NbcNews = nbcNews

        /**
         * Brand flags; this build is neither brand.
         */
        val isTelemundo: Boolean = false

        val isNecn: Boolean = false

        /**
         * Renamed for Java because the isTelemundo property getter already compiles to
         * isTelemundo().
         */
        @JvmName("telemundo")
        fun isTelemundo(): Boolean = isTelemundo
    }
}
