/*
 * Fills an analytics metric with the TVE context that every funnel event shares: title, platform,
 * network, content hub, app, pass network, and the local date and time at construction. All of it
 * is set in the init block through the public setters, and each setter writes one tve.* key with
 * put. A base init block runs before a subclass constructor body, so subclasses add their own keys
 * after this shared context is already in place.
 */
package com.cylara.news.analytics.conversions

import com.cylara.news.NbcNews
import com.cylara.news.analytics.AnalyticsMetric
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The base class for TVE Funnel Analytics.
 */
internal abstract class TveFunnel(title: String?) : AnalyticsMetric() {
    companion object {
        // TVE Shared Context Metrics
        private val TITLE = "tve.title"
        private val PLATFORM = "tve.platform"
        private val NETWORK = "tve.network"
        private val CONTENT_HUB = "tve.contenthub"
        private val APP = "tve.app"
        private val PASS_NETWORK = "tve.passnetwork"
        private val DATE = "tve.date"
        private val HOUR = "tve.hour"
        private val MINUTE = "tve.minute"
        private val DAY = "tve.day"
    }

    init {
        var network: String
        // The pass network is the brand alone. Telemundo is checked first, then NECN, with NBC as
        // the fallback, so Telemundo wins if both flags are set.
        var passNetwork:String = if(NbcNews.isTelemundo){
            "Telemundo"
        }else if (NbcNews.isNecn) {
            "NECN"
        } else {
            "NBC"
        }
        // Only Telemundo gets a different network value: the brand, an en dash and "Local O&O".
        // NECN and NBC reuse the pass network unchanged.
        network = if(NbcNews.isTelemundo){
            "Telemundo" + " \u2013 Local O&O"
        }else{
            passNetwork
        }
        setTitle(title)
        setPlatform("Mobile App")
        setNetwork(network)
        setContentHub("Adobe Pass")
        setApp("Local O & O")
        setPassNetwork(passNetwork)
        setUpDateTime(System.currentTimeMillis())
    }

    /**
     * A null or empty title leaves tve.title unset. The action subclass always passes null.
     */
    fun setTitle(title: String?) { if (!title.isNullOrEmpty()) { put(TITLE, title) } }

    fun setPlatform(platform: String) { put(PLATFORM, platform) }

    fun setNetwork(network: String) { put(NETWORK, network) }

    fun setContentHub(contentHub: String) {
        put(CONTENT_HUB, contentHub)
    }

    fun setApp(app: String) { put(APP, app) }

    fun setPassNetwork(passNetwork: String) { put(PASS_NETWORK, passNetwork) }

    fun setDate(date: String) { put(DATE, date) }

    fun setHour(hour: String) { put(HOUR, hour) }

    fun setMinute(minute: String) { put(MINUTE, minute) }

    fun setDay(day: String) { put(DAY, day) }

    /**
     * One timestamp feeds all four fields, so they describe the same instant. They are formatted
     * in the device's default time zone with US English names. At 14:37 on a Tuesday this gives
     * hour "14:00", minute "14:37" and day "tuesday".
     */
    private fun setUpDateTime(timeInMillis: Long) {
        val date = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(timeInMillis)
        setDate(date)
        val hour = SimpleDateFormat("HH:00", Locale.US).format(timeInMillis)
        setHour(hour)
        val minute = SimpleDateFormat("HH:mm", Locale.US).format(timeInMillis)
        setMinute(minute)
        val day = SimpleDateFormat("EEEE", Locale.US).format(timeInMillis)
        setDay(day.toLowerCase())
    }
}
