/* Stand-in for the Weather Company "Pangea" map SDK (ships with the WSI map SDK; not served by any
 * registry): builds a marker Icon from a drawable. Without setAnchor the anchor is left unset (null),
 * the SDK's default placement. */
package com.weather.pangea.model.overlay;

import android.graphics.drawable.Drawable;

public class IconBuilder {
    private final Drawable drawable;
    private Anchor anchor;

    public IconBuilder(Drawable drawable) {
        this.drawable = drawable;
    }

    public IconBuilder setAnchor(Anchor anchor) {
        this.anchor = anchor;
        return this;
    }

    public Icon build() {
        return new Icon(drawable, anchor);
    }
}
