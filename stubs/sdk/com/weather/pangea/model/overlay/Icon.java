/* Stand-in for the Weather Company "Pangea" map SDK (ships with the WSI map SDK; not served by any
 * registry): a marker icon, made by IconBuilder.build() and handed to the WSI markers. The stand-in
 * map draws nothing, so the icon only holds its drawable and anchor. */
package com.weather.pangea.model.overlay;

import android.graphics.drawable.Drawable;

public class Icon {
    private final Drawable drawable;
    private final Anchor anchor;

    Icon(Drawable drawable, Anchor anchor) {
        this.drawable = drawable;
        this.anchor = anchor;
    }
}
