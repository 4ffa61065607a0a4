/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry): IEventListener,
   what the app registers for ad events. */
package tv.freewheel.ad.interfaces;

public interface IEventListener {

    void run(IEvent event);
}
