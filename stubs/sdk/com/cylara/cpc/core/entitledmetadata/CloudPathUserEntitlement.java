/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): CloudPathUserEntitlement,
   the station a user is entitled to, as sent in CPC playback broadcasts (hence Serializable). */
package com.cylara.cpc.core.entitledmetadata;

import java.io.Serializable;

public class CloudPathUserEntitlement implements Serializable {

    private final CloudPathStationEntitlement cloudPathStationEntitlement;

    public CloudPathUserEntitlement(CloudPathStationEntitlement cloudPathStationEntitlement) {
        this.cloudPathStationEntitlement = cloudPathStationEntitlement;
    }

    public CloudPathStationEntitlement getCloudPathStationEntitlement() {
        return cloudPathStationEntitlement;
    }
}
