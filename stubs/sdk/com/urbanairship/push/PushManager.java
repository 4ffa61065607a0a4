/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): PushManager. The push flags are
   kept in SharedPreferences. Pushes come in through deliverPush (AirshipFirebaseIntegration, or a
   start/test tool acting as the push service); a system notification is posted, built with the app's
   notification provider, when the user has notifications on, and tapping it (its content intent comes
   back to this manager) is openNotification. */
package com.urbanairship.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stub counts open and post only; no delete intent is set, so onNotificationDismissed is never
 * called, unlike Airship, which reports dismissals to the listener.
 */
public class PushManager {

    private static final String PREFERENCES_NAME = "com.urbanairship.push";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String ACTION_OPEN = "com.urbanairship.push.OPENED";
    private static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    private static final String CHANNEL_ID = "com.urbanairship.default";

    private final Context context;
    private final SharedPreferences preferences;
    private final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    private volatile NotificationListener notificationListener;
    private volatile AirshipNotificationProvider notificationProvider;
    private final Map<Integer, NotificationInfo> posted = new ConcurrentHashMap<>();
    private int lastNotificationId;

    /** Created by UAirship.takeOff. */
    public PushManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        BroadcastReceiver opened = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posted notifications are held only in memory here, so a notification shown
                // before the process restarted opens nothing when tapped.
                NotificationInfo info = posted.remove(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
                if (info != null) {
                    openNotification(info);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(opened, new IntentFilter(ACTION_OPEN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(opened, new IntentFilter(ACTION_OPEN));
        }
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
            post(info);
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

    /** Posts the notification for [info], built with the app's provider; its tap comes back as ACTION_OPEN. */
    private void post(NotificationInfo info) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(ACTION_OPEN).setPackage(context.getPackageName())
                .putExtra(EXTRA_NOTIFICATION_ID, info.getNotificationId());
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, info.getNotificationId(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(info.getMessage().getAlert())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        AirshipNotificationProvider provider = notificationProvider;
        if (provider != null) {
            builder = provider.extend(context, builder, new NotificationArguments(info.getMessage()));
        } else {
            builder.setSmallIcon(context.getApplicationInfo().icon);
        }
        posted.put(info.getNotificationId(), info);
        manager.notify(info.getNotificationId(), builder.build());
    }

    /**
     * Ids restart at 1 in each process, so a new notification can replace one still shown from
     * before; Airship's id generator keeps its count in preferences.
     */
    private synchronized int nextNotificationId() {
        lastNotificationId++;
        return lastNotificationId;
    }
}
