/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry): AdManager and
   the ad contexts it makes. No ad server is contacted: a submitted request completes successfully, on
   the main thread, with no ads (no slots), so the app goes on to its main video. */
package tv.freewheel.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.ad.request.config.AdRequestConfiguration;

/**
 * Each context answers a request with a successful requestComplete event when its turn comes on
 * the main thread. It ignores the configuration and the timeout, which FreeWheel sends to its ad
 * server and waits on. Its slot lookups are always empty.
 */
public class AdManager {

    private static AdManager instance;

    private AdManager() {
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** No ad server is contacted, so the network id is not used. */
    public void setNetwork(int networkId) {
    }

    public IAdContext newContext() {
        return new AdContext();
    }

    private static class Constants implements IConstants {

        @Override
        public String CAPABILITY_RECORD_VIDEO_VIEW() {
            return "recordVideoView";
        }

        @Override
        public String EVENT_REQUEST_COMPLETE() {
            return "requestComplete";
        }

        @Override
        public String INFO_KEY_SUCCESS() {
            return "success";
        }

        @Override
        public String EVENT_AD_IMPRESSION() {
            return "adImpression";
        }

        @Override
        public String EVENT_AD_IMPRESSION_END() {
            return "adImpressionEnd";
        }

        @Override
        public String EVENT_SLOT_ENDED() {
            return "slotEnded";
        }

        @Override
        public String INFO_KEY_SLOT_CUSTOM_ID() {
            return "customId";
        }
    }

    private static class Event implements IEvent {

        private final String type;
        private final HashMap<String, Object> data;

        Event(String type, HashMap<String, Object> data) {
            this.type = type;
            this.data = data;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public HashMap<String, Object> getData() {
            return data;
        }
    }

    private static class AdContext implements IAdContext {

        private final IConstants constants = new Constants();
        private final Map<String, List<IEventListener>> listeners = new HashMap<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public IConstants getConstants() {
            return constants;
        }

        @Override
        public void setActivity(Activity activity) {
        }

        @Override
        public void registerVideoDisplayBase(FrameLayout displayBase) {
        }

        @Override
        public synchronized void addEventListener(String eventType, IEventListener listener) {
            List<IEventListener> typeListeners = listeners.get(eventType);
            if (typeListeners == null) {
                typeListeners = new ArrayList<>();
                listeners.put(eventType, typeListeners);
            }
            typeListeners.add(listener);
        }

        @Override
        public void submitRequestWithConfiguration(AdRequestConfiguration configuration, int timeoutSeconds) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put(constants.INFO_KEY_SUCCESS(), "true");
                    dispatch(new Event(constants.EVENT_REQUEST_COMPLETE(), data));
                }
            });
        }

        @Override
        public ArrayList<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass) {
            return new ArrayList<>();
        }

        @Override
        public ISlot getSlotByCustomId(String customId) {
            return null;
        }

        @Override
        public void setVideoState(IConstants.VideoState videoState) {
        }

        @Override
        public void setActivityState(IConstants.ActivityState activityState) {
        }

        @Override
        public List<ISlot> getTemporalSlots() {
            return new ArrayList<>();
        }

        private void dispatch(IEvent event) {
            List<IEventListener> typeListeners;
            synchronized (this) {
                List<IEventListener> registered = listeners.get(event.getType());
                typeListeners = registered == null ? new ArrayList<IEventListener>() : new ArrayList<>(registered);
            }
            for (IEventListener listener : typeListeners) {
                listener.run(event);
            }
        }
    }
}
