/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): AirshipChannelListener, the
   channel callbacks the app implements. */
package com.urbanairship.channel;

public interface AirshipChannelListener {

    void onChannelCreated(String channelId);

    void onChannelUpdated(String channelId);
}
