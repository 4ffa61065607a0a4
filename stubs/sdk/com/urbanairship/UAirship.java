/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): UAirship, the entry point that
   holds the channel, the push manager and the inbox. Small working replacement; only the inbox has a
   server behind it (the config's deviceUrl). */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

public class UAirship {

    private static UAirship sharedAirship;

    private final Application application;
    private final AirshipChannel channel;
    private final PushManager pushManager;
    private final RichPushInbox inbox;
    private final AirshipConfigOptions configOptions;

    private UAirship(Application application) {
        this.application = application;
        configOptions = AirshipConfigOptions.fromDefaultProperties(application);
        channel = new AirshipChannel(application);
        pushManager = new PushManager(application);
        inbox = new RichPushInbox(application, configOptions, channel, pushManager);
    }

    /**
     * Must run before shared(), from Application.onCreate. Calling it again with the same application
     * does nothing; with another application (a new test's) it starts over with a fresh instance.
     */
    public static synchronized void takeOff(Application application) {
        // The real SDK ignores any second takeOff; this stub starts over when the application
        // differs.
        if (sharedAirship == null || sharedAirship.application != application) {
            sharedAirship = new UAirship(application);
        }
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("UAirship.takeOff must be called before UAirship.shared");
        }
        return sharedAirship;
    }

    public RichPushInbox getInbox() {
        return inbox;
    }

    public AirshipChannel getChannel() {
        return channel;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
