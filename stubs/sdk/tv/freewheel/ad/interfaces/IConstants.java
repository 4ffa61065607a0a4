/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry): IConstants,
   the event names, info keys, capabilities and states of the ad service. */
package tv.freewheel.ad.interfaces;

public interface IConstants {

    enum IdType {
        CUSTOM
    }

    enum VideoAssetDurationType {
        EXACT
    }

    enum VideoAssetAutoPlayType {
        ATTENDED
    }

    enum CapabilityStatus {
        ON
    }

    /**
     * Only PREROLL here; the SDK's TimePositionClass also has MIDROLL and POSTROLL.
     */
    enum TimePositionClass {
        PREROLL
    }

    enum ActivityState {
        PAUSED,
        RESUMED
    }

    enum VideoState {
        PLAYING,
        PAUSED,
        STOPPED,
        COMPLETED
    }

    String CAPABILITY_RECORD_VIDEO_VIEW();

    String EVENT_REQUEST_COMPLETE();

    String INFO_KEY_SUCCESS();

    String EVENT_AD_IMPRESSION();

    String EVENT_AD_IMPRESSION_END();

    String EVENT_SLOT_ENDED();

    String INFO_KEY_SLOT_CUSTOM_ID();
}
