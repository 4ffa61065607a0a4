/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): CloudPathStationEntitlement,
   an entitled station (the app reads its call sign). */
package com.cylara.cpc.core.entitledmetadata;

import java.io.Serializable;

public class CloudPathStationEntitlement implements Serializable {

    private final String callsign;

    public CloudPathStationEntitlement(String callsign) {
        this.callsign = callsign;
    }

    public String getCallsign() {
        return callsign;
    }
}
