/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry):
   VideoAssetConfiguration, the video an ad request is for. */
package tv.freewheel.ad.request.config;

import tv.freewheel.ad.interfaces.IConstants;

/**
 * Records a video asset's id, id type, duration, duration type and autoplay type, plus optional
 * network and fallback ids set afterwards.
 */
public class VideoAssetConfiguration {

    private final String id;
    private final IConstants.IdType idType;
    private final double duration;
    private final IConstants.VideoAssetDurationType durationType;
    private final IConstants.VideoAssetAutoPlayType autoPlayType;
    private int networkId;
    private String fallbackId;

    public VideoAssetConfiguration(String id, IConstants.IdType idType, double duration,
            IConstants.VideoAssetDurationType durationType, IConstants.VideoAssetAutoPlayType autoPlayType) {
        this.id = id;
        this.idType = idType;
        this.duration = duration;
        this.durationType = durationType;
        this.autoPlayType = autoPlayType;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setFallbackId(String fallbackId) {
        this.fallbackId = fallbackId;
    }
}
