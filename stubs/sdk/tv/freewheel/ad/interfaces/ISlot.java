/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry): ISlot, an ad
   slot. The stand-in returns no ads, so it never makes a slot. */
package tv.freewheel.ad.interfaces;

import java.util.List;

public interface ISlot {

    IConstants.TimePositionClass getSlotTimePositionClass();

    List<?> getAdInstances();

    void play();

    void pause();

    void resume();

    void stop();
}
