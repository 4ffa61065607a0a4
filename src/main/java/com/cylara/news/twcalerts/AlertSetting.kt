/*
 * Holds one request type plus five alert flags, each false until a caller sets it.
 */
package com.cylara.news.twcalerts

class AlertSetting(val requestType: RequestType) {
    var hasPrecipitation: Boolean = false
    var hasNws: Boolean = false
    var hasPrecipDistance: Boolean = false
    var hasPrecipTime: Boolean = false
    var hasLightning: Boolean = false
}
