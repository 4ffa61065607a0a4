/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry):
   CloudPathGeoStationEntitlement, a station entitlement found from the user's location, with its DMA code. */
package com.cylara.cpc.core.entitledmetadata;

public class CloudPathGeoStationEntitlement extends CloudPathStationEntitlement {

    private final String dmaCode;

    public CloudPathGeoStationEntitlement(String callsign, String dmaCode) {
        super(callsign);
        this.dmaCode = dmaCode;
    }

    public String getDmaCode() {
        return dmaCode;
    }
}
