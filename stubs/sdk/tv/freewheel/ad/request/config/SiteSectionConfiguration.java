/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry):
   SiteSectionConfiguration, the site section of an ad request. */
package tv.freewheel.ad.request.config;

import tv.freewheel.ad.interfaces.IConstants;

public class SiteSectionConfiguration {

    private final String id;
    private final IConstants.IdType idType;
    private int networkId;

    public SiteSectionConfiguration(String id, IConstants.IdType idType) {
        this.id = id;
        this.idType = idType;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }
}
