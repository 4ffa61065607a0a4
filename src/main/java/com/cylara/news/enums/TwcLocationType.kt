package com.cylara.news.enums

/**
 * Kind of a stored weather location; [value] is what the location table stores. Current location
 * and market keep the values 1 and 2, which the weather-alert registration also uses as their ids.
 */
enum class TwcLocationType(val value: Int) {
    /**
     * These values are stored, so renumbering them breaks existing rows and alert ids.
     */
    CURRENT_LOCATION(1),
    MARKET(2),
    HOME(3),
    WORK(4),
    TWC_LOCATION(5),
    OTHER(6)
}
