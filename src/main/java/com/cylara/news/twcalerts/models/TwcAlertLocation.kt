package com.cylara.news.twcalerts.models

import org.json.JSONObject

/**
 * One location of a TWC alert push setting.
 * @property id = "1" for the current location, "2" for the market, "3" upwards for the others
 * @property alias = name shown in the alert
 */
class TwcAlertLocation
{
    // A string, so the JSON id is "1", not 1.
    var id: String? = null
    var alias: String? = null
    // Numbers, so lat and lng go into the JSON as numbers rather than strings.
    var lat: Double? = null
    var lng: Double? = null

    // A null field is left out by JSONObject.put.
    fun toJson(): JSONObject
    {
        val out = JSONObject()
        out.put(KEY_ID, id)
        out.put(KEY_ALIAS, alias)
        out.put(KEY_LATITUDE, lat)
        out.put(KEY_LONGITUDE, lng)
        return out
    }

    companion object
    {
        private const val KEY_ID: String = "id"
        private const val KEY_ALIAS: String = "alias"
        private const val KEY_LATITUDE: String = "lat"
        private const val KEY_LONGITUDE: String = "lng"
    }
}
