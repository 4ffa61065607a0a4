/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry): IAdContext, one
   ad request and its playback. */
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.request.config.AdRequestConfiguration;

public interface IAdContext {

    IConstants getConstants();

    void setActivity(Activity activity);

    void registerVideoDisplayBase(FrameLayout displayBase);

    void addEventListener(String eventType, IEventListener listener);

    void submitRequestWithConfiguration(AdRequestConfiguration configuration, int timeoutSeconds);

    ArrayList<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass);

    ISlot getSlotByCustomId(String customId);

    void setVideoState(IConstants.VideoState videoState);

    void setActivityState(IConstants.ActivityState activityState);

    List<ISlot> getTemporalSlots();
}
