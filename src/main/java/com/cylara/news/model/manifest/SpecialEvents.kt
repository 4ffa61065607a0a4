package com.cylara.news.model.manifest

/**
 * Special-event coverage switched on from the server.
 */
class SpecialEvents {
    var worldCupEvent: SpecialEvent = SpecialEvent()

    class SpecialEvent {
        // Off unless the manifest turns it on.
        var isEnable: Boolean = false
    }
}
