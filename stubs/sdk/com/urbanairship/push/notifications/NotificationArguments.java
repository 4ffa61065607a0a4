/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): NotificationArguments, the push
   a notification is being built for. */
package com.urbanairship.push.notifications;

import com.urbanairship.push.PushMessage;

public class NotificationArguments {

    private final PushMessage message;

    public NotificationArguments(PushMessage message) {
        this.message = message;
    }

    public PushMessage getMessage() {
        return message;
    }
}
