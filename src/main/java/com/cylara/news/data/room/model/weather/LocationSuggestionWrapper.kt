package com.cylara.news.data.room.model.weather

/**
 * Response of the place search: {"locationSuggestion": {"cities": [City, ...]}}.
 */
class LocationSuggestionWrapper {
    var locationSuggestion: LocationSuggestion? = null

    class LocationSuggestion {
        /**
         * Gson leaves this null when the response has no cities array.
         */
        var cities: ArrayList<City>? = null
    }
}
