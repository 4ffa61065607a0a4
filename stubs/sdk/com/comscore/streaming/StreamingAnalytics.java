/* Stand-in for the comScore 5.x SDK (analytics; not served in the 5.x API by any registry):
   StreamingAnalytics, the video-measurement session. It keeps what it is told; nothing is sent. */
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class StreamingAnalytics {

    private Map<String, String> metadata = new HashMap<>();
    private int adType;
    private boolean playing;

    public void playVideoAdvertisement(Map<String, String> metadata, int adType) {
        this.metadata = new HashMap<>(metadata);
        this.adType = adType;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
