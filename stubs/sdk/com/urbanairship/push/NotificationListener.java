/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): NotificationListener, the
   notification callbacks the app implements. */
package com.urbanairship.push;

public interface NotificationListener {

    void onNotificationPosted(NotificationInfo notificationInfo);

    boolean onNotificationOpened(NotificationInfo notificationInfo);

    void onNotificationDismissed(NotificationInfo notificationInfo);

    void onNotificationBackgroundAction(NotificationInfo notificationInfo,
            NotificationActionButtonInfo actionButtonInfo);

    boolean onNotificationForegroundAction(NotificationInfo notificationInfo,
            NotificationActionButtonInfo actionButtonInfo);
}
