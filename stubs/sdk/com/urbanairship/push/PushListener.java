/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): PushListener, told of every push
   that PushManager delivers. */
package com.urbanairship.push;

public interface PushListener {

    void onPushReceived(PushMessage message, boolean notificationPosted);
}
