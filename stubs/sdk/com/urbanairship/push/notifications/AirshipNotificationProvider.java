/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): AirshipNotificationProvider, the
   base class of the app's notification provider. It keeps the icons and accent colour it is given and
   applies them, then the subclass's onExtendBuilder, to the notification that PushManager posts. */
package com.urbanairship.push.notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

public class AirshipNotificationProvider {

    private int smallIcon;
    private int largeIcon;
    private int defaultAccentColor;

    /**
     * This stub ignores configOptions, so the icons and accent colour start at 0. Airship's
     * provider takes its defaults from the config.
     */
    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public int getDefaultAccentColor() {
        return defaultAccentColor;
    }

    public void setDefaultAccentColor(int defaultAccentColor) {
        this.defaultAccentColor = defaultAccentColor;
    }

    /** Used by PushManager: the icons and colour, then the subclass's own changes. */
    public NotificationCompat.Builder extend(Context context, NotificationCompat.Builder builder,
            NotificationArguments arguments) {
        builder.setSmallIcon(smallIcon).setColor(defaultAccentColor);
        if (largeIcon != 0) {
            builder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        return onExtendBuilder(context, builder, arguments);
    }

    /** Hook for subclasses to change the builder; the base leaves it as it is. */
    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder,
            NotificationArguments arguments) {
        return builder;
    }
}
