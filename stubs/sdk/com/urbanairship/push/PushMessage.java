/* Stand-in for the Urban Airship 12.x SDK (not served by any registry): PushMessage, a push payload as a
   Bundle of string values (the push service's data, keys as Airship sends them). */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    static final String EXTRA_STYLE = "com.urbanairship.style";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = new Bundle(pushBundle);
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public Bundle getPushBundle() {
        return new Bundle(pushBundle);
    }

    public String getStylePayload() {
        return pushBundle.getString(EXTRA_STYLE);
    }
}
