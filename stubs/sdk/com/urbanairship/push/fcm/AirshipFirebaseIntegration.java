/* Stand-in for the Urban Airship 12.x FCM module (urbanairship-fcm, not served by any registry):
   AirshipFirebaseIntegration, which hands Firebase messages and tokens to Airship. */
package com.urbanairship.push.fcm;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.util.Map;

public class AirshipFirebaseIntegration {

    /** The stand-in has no Airship server to register the token with, so there is nothing to do. */
    public static void processNewToken(Context context) {
    }

    /** Delivers the message's data as an Airship push, on the calling thread. */
    public static void processMessageSync(Context context, RemoteMessage message) {
        Bundle pushBundle = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            pushBundle.putString(entry.getKey(), entry.getValue());
        }
        UAirship.shared().getPushManager().deliverPush(new PushMessage(pushBundle));
    }
}
