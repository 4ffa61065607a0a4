/* Stand-in for the Weather Company "Pangea" map SDK (ships with the WSI map SDK; not served by any
 * registry): where a marker icon sits on its point. Only the constant the app uses. */
package com.weather.pangea.model.overlay;

public enum Anchor {
    CENTER
}
