/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry): IEvent, an
   event of the ad service with its info. */
package tv.freewheel.ad.interfaces;

import java.util.HashMap;

public interface IEvent {

    String getType();

    HashMap<String, Object> getData();
}
