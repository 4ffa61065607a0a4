package com.cylara.news.model.manifest

/**
 * One of the market's own radars shown on the radar map; type "mobile" is a truck-mounted radar.
 */
class SmartRadar {
    var id: String = ""
    var name: String = ""
    /**
     * Empty when the server omits the type.
     */
    var type: String = ""
}
