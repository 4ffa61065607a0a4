/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): PushManager. The push flags are
   kept in SharedPreferences. Pushes come in through deliverPush (AirshipFirebaseIntegration, or a
   start/test tool acting as the push service); a notification is "posted" when the user has
   notifications on, and openNotification is the user tapping it. No system notification is drawn. */
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import com.urbanairship.push.notifications.AirshipNotificationProvider;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {

    private static final String PREFERENCES_NAME = "com.urbanairship.push";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";

    private final Context context;
    private final SharedPreferences preferences;
    private final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    private volatile NotificationListener notificationListener;
    private volatile AirshipNotificationProvider notificationProvider;
    private int lastNotificationId;

    /** Created by UAirship.takeOff. */
    public PushManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPushEnabled() {
        return preferences.getBoolean(KEY_PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    public boolean isUserNotificationsEnabled() {
        return preferences.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public void addPushListener(PushListener listener) {
        pushListeners.add(listener);
    }

    /** Kept for the notification the push service would build; the stand-in posts no system notification. */
    public void setNotificationProvider(AirshipNotificationProvider provider) {
        notificationProvider = provider;
    }

    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }

    /**
     * A push arriving from the push service. Dropped while push is disabled. A notification is
     * posted for it when user notifications are enabled and it has an alert.
     *
     * @return the posted notification, or null when none was posted.
     */
    public NotificationInfo deliverPush(PushMessage message) {
        if (!isPushEnabled()) {
            return null;
        }
        NotificationInfo info = null;
        String alert = message.getAlert();
        if (isUserNotificationsEnabled() && alert != null && !alert.isEmpty()) {
            info = new NotificationInfo(message, nextNotificationId());
        }
        for (PushListener listener : pushListeners) {
            listener.onPushReceived(message, info != null);
        }
        NotificationListener listener = notificationListener;
        if (info != null && listener != null) {
            listener.onNotificationPosted(info);
        }
        return info;
    }

    /**
     * The user tapping a posted notification. When the notification listener does not handle the
     * open, the app's launcher activity is started.
     */
    public void openNotification(NotificationInfo info) {
        NotificationListener listener = notificationListener;
        boolean handled = listener != null && listener.onNotificationOpened(info);
        if (!handled) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }

    private synchronized int nextNotificationId() {
        lastNotificationId++;
        return lastNotificationId;
    }
}
