/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): Channel, a live-TV
   channel of the CPC configuration. */
package com.cylara.cpc.core.model;

public class Channel {

    private final String id;

    public Channel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
