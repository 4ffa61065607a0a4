/* Stand-in for the FreeWheel AdManager SDK (tv.freewheel.ad, not served by any registry): Size, the ad
   player size in an ad request. */
package tv.freewheel.ad.request.config.utils;

public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
