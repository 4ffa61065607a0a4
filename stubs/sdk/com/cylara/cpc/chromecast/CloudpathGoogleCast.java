/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): CloudpathGoogleCast.
   The cast receiver id comes from the CPC configuration, which the stand-in never has, so it is null. */
package com.cylara.cpc.chromecast;

public class CloudpathGoogleCast {

    private static final CloudpathGoogleCast INSTANCE = new CloudpathGoogleCast();

    private CloudpathGoogleCast() {
    }

    public static CloudpathGoogleCast getInstance() {
        return INSTANCE;
    }

    public String getApplicationRecieverId() {
        return null;
    }
}
