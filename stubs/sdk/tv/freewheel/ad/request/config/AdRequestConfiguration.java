/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry):
   AdRequestConfiguration, everything an ad request carries. */
package tv.freewheel.ad.request.config;

import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.request.config.utils.Size;

public class AdRequestConfiguration {

    private final String serverUrl;
    private final String playerProfile;
    private final Size playerSize;
    private SiteSectionConfiguration siteSectionConfiguration;
    private VideoAssetConfiguration videoAssetConfiguration;
    private final List<KeyValueConfiguration> keyValueConfigurations = new ArrayList<>();
    private final List<CapabilityConfiguration> capabilityConfigurations = new ArrayList<>();

    public AdRequestConfiguration(String serverUrl, String playerProfile, Size playerSize) {
        this.serverUrl = serverUrl;
        this.playerProfile = playerProfile;
        this.playerSize = playerSize;
    }

    public void setSiteSectionConfiguration(SiteSectionConfiguration siteSectionConfiguration) {
        this.siteSectionConfiguration = siteSectionConfiguration;
    }

    public void setVideoAssetConfiguration(VideoAssetConfiguration videoAssetConfiguration) {
        this.videoAssetConfiguration = videoAssetConfiguration;
    }

    public void addKeyValueConfiguration(KeyValueConfiguration keyValueConfiguration) {
        keyValueConfigurations.add(keyValueConfiguration);
    }

    public void addCapabilityConfiguration(CapabilityConfiguration capabilityConfiguration) {
        capabilityConfigurations.add(capabilityConfiguration);
    }
}
