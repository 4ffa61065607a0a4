package com.cylara.news.utils

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cylara.news.R
import com.cylara.news.settings.AppSettings
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.push.PushMessage
import com.urbanairship.push.notifications.AirshipNotificationProvider
import com.urbanairship.push.notifications.NotificationArguments

/**
 * Airship notification provider that sets the app icons and color and picks the alert sound from
 * the push payload.
 */
class NbcUANotificationProvider(context: Context, configOptions: AirshipConfigOptions) :
    AirshipNotificationProvider(context, configOptions) {

    private val settings = AppSettings(context)

    init {
        setSmallIcon(R.drawable.status_bar_icon)
        setLargeIcon(R.mipmap.ic_launcher)
        defaultAccentColor = 0x00000000
    }

    companion object {
        private const val URBAN_SOUND_KEY = "sound"
        private const val URBAN_SOUND_CHIME_VALUE = "chime_high.wav"
    }

    override fun onExtendBuilder(
        context: Context,
        builder: NotificationCompat.Builder,
        arguments: NotificationArguments
    ): NotificationCompat.Builder {
        // The base provider fills the builder first; the color and sound below are applied on top
        // of it.
        super.onExtendBuilder(context, builder, arguments)

        builder.setColor(ContextCompat.getColor(context, R.color.notification_text_color))

        // Sound is only set when the user has alert sounds on; otherwise the builder keeps
        // whatever the Airship base provider gave it.
        if (settings.isNotificationAlertSoundEnabled) {
            // Using Urban Airship PushMessage to access the Urban Airship push notification payload
            val message: PushMessage = arguments.message
            // The push bundle has the complete push payload as a bundle of key-value pairs
            val bundle: Bundle = message.pushBundle
            // Looking through the list of keys in the push bundle for the first "sound" key
            val soundKey = bundle.keySet().firstOrNull { it.equals(URBAN_SOUND_KEY, true) }
            // Checking the value of "sound" to determine the specific sound
            val customSound =
                soundKey?.let { bundle.getString(it) }?.equals(URBAN_SOUND_CHIME_VALUE, true) == true

            // Only a "sound" value equal to the chime file name, case ignored, picks the chime; a
            // missing key, a null value or any other name falls back to the default notification
            // tone.
            if (customSound) {
                // Defaults are narrowed to vibration so a default sound flag cannot override the
                // chime set next.
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                builder.setSound(chimeSoundUri(context))
            } else {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
        }

        return builder
    }

    private fun chimeSoundUri(context: Context): Uri =
        Uri.parse("android.resource://" + context.packageName + "/" + R.raw.chime_high)

}
