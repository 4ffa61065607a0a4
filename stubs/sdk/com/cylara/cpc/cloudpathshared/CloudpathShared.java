/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): CloudpathShared, the
   container of the CPC event enums (the broadcast actions, keys and values of CPC events). */
package com.cylara.cpc.cloudpathshared;

public class CloudpathShared {

    private CloudpathShared() {
    }

    public enum CPEventType {
        CPContentLoadStatus,
        CPPlaybackStatus,
        CPPlaybackProgressObserver,
        CPErrorObserver,
        CPContentType,
        CPChromecastState,
        CPChromecastSession,
        CPChromecastMediaMetadata,
        CPAdObserver
    }

    public enum CPContentLoadStatus {
        CPContentLoadStatusPlayerReady,
        CPContentLoadStatusFailure,
        CPContentLoadStatusAuthZTokenFailure
    }

    public enum CPPlaybackStatus {
        CPPlaybackStatusPlaying,
        CPPlaybackStatusPaused
    }

    public enum CPErrorObserver {
        CPErrorObserverLocationNotAvailable,
        CPErrorObserverEntitleDataIsNullError,
        CloudPathAuthorizationError,
        CloudPathVideoLoadError,
        CloudPathTKXServerError,
        CloudPathRatingLoadError,
        CloudPathMPXError,
        CloudpathDPIMMvpdListError,
        CloudPathTVEEntitlementError
    }

    public enum CPPlaybackProgressObserver {
        CPPlaybackProgressObserverNewProgram,
        CPPlaybackProgressObserverFirstFrame,
        CPPlaybackProgressObserverUnknown,
        CPPlaybackProgressObserverStarted,
        CPPlaybackProgressObserverReachedTheEnd,
        CPPlaybackProgressObserverBuffering,
        CPPlaybackProgressObserverBitrateChanged,
        CPPlaybackProgressObserverAuthKillSwitchOn,
        CPPlaybackProgressObserverAuthKillSwitchOff,
        CPPlaybackProgressObserverEndCard,
        CPPlaybackProgressObserverTrickplay
    }

    public enum CPContentType {
        CPContentTypeAds,
        CPContentTypeSlate,
        CPContentTypeMaster
    }

    public enum CPAdObserver {
        CPAdObserverAdBreakInstance,
        CPAdObserverAdBreakEnded,
        CPAdObserverAdBreakInstanceEnded
    }

    public enum CPChromecastState {
        CPChromecastStateNotCasting,
        CPChromecastStateCasting,
        CPChromecastStateSwitchingContent,
        CPChromecastStateLoadingUnloading,
        CPChromecastStateStarted,
        CPChromecastStateStopped
    }

    public enum CPChromecastSession {
        CPChromecastStateSessionStarted,
        CPChromecastStateSessionResumed,
        CPChromecastStateSessionResumedNotSuspended,
        CPChromecastStateSessionStartFailed,
        CPChromecastStateSessionResumeFailed,
        CPChromecastStateSessionSuspended,
        CPChromecastStateSessionEnded
    }

    public enum CPChromecastMediaMetadata {
        CPChromecastMetadataMovie,
        CPChromecastMetadataTVSeries,
        CPChromecastMetadataTVShow,
        CPChromecastMetadataLiveLinear
    }

    /** No constant is used by the app; the stand-in never knows a channel's security level. */
    public enum CPContentSecurityLevel {
    }
}
