/* Stand-in for the WSI map SDK (a map renderer; not served by any registry): the base map styles the
 * app offers. getTitle() is the name the app stores in its preferences and matches (ignoring case)
 * against the manifest's weather.defaultMapType: "None", "Light", "Satellite Dark", "Dark". */
package com.wsi.mapsdk.map;

public enum WSIMapType {
    NONE("None"),
    LIGHT("Light"),
    SATELLITE_DARK("Satellite Dark"),
    DARK("Dark");

    private final String title;

    WSIMapType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
