/*
 * Turns the extras Bundle of an alert push into display text. The public method needs a location
 * alias and a numeric typ, then dispatches to one formatter per supported type. Three of those
 * formatters look up a string resource named by the message's locKey and format it through a
 * context whose locale is fixed for the build. The lightning formatter uses a fixed resource and
 * the caller's context. A missing field or an unsupported type yields null.
 */
package com.cylara.news.twcalerts

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.cylara.news.BuildConfig
import com.cylara.news.R
import java.util.Locale

object TwcPushMessageParser {

    private val locale: Locale by lazy {
        // Settled once per process from the app package: Spanish, US for a Telemundo build, else
        // English, US.
        val lang = if (BuildConfig.APPLICATION_ID.contains("telemundo")) "es" else Locale.ENGLISH.language
        Locale(lang, "US")
    }

    /**
     * Reused by every getContextByLocale call and overwritten from the caller's configuration each
     * time.
     */
    private val configuration: Configuration by lazy {  Configuration() }

    /**
     * Returns null unless locAlias is present and typ is a non-empty integer string; a non-numeric
     * typ is swallowed. An alias that matches the current_location string, ignoring case, is
     * replaced by the your_current_location string.
     */
    fun getPushAlertMessage(context: Context, extras: Bundle?): String? {
        var message: String? = null
        if (extras != null) {
            var locationAlias = extras.getString("locAlias")
            if (locationAlias != null) {
                if (context.getString(R.string.current_location).equals(locationAlias,
                        ignoreCase = true)) {
                    locationAlias = context.getString(R.string.your_current_location)
                }
                val typ = extras.getString("typ", null)
                if (typ != null && !typ.isEmpty()) {
                    try {
                        val type = Integer.valueOf(typ)
                        message = getPushAlertMessage(type, context, extras, locationAlias)
                    } catch (e: NumberFormatException) {
                    }

                }
            }
        }
        return message
    }

    /**
     * Type 7 maps to NWS, 8 to precipitation time, 5 to precipitation distance and 3 to lightning;
     * any other value, such as 4, gives null.
     */
    private fun getPushAlertMessage(type: Int, context: Context, data: Bundle, locationAlias: String): String? {
        val message: String?
        when (type) {
            7 -> message = parseNwsMessage(context, data, locationAlias)
            8 -> message = parsePrecipitationTimeMessage(context, data)
            5 -> message = parsePrecipitationDistanceMessage(context, data, locationAlias)
            3 -> message = parseLighteningMessage(context, data, locationAlias)
            else -> message = null
        }
        return message
    }

    private fun parseLighteningMessage(context: Context, data: Bundle, locationAlias: String): String? {
        val distance = data.getString("dist", null)
        // The message is formatted in the device's own locale, with the distance first and then
        // the alias.
        return if (distance != null && !distance.isEmpty()) {
            context.getString(R.string.LG_D, distance, locationAlias)
        } else null
    }

    private fun parsePrecipitationDistanceMessage(context: Context, data: Bundle, locationAlias: String): String? {
        val locKey = data.getString("locKey", null)
        val radius = data.getString("radius", null)
        return if (locKey != null && !locKey.isEmpty() && radius != null && !radius.isEmpty()) {
            // getIdentifier returns 0 when locKey names no string resource, and getString(0, ...)
            // then throws Resources.NotFoundException, which is not caught here.
            val id = context.resources.getIdentifier(locKey, "string", context.packageName)
            val newContext = getContextByLocale(context)
            newContext.getString(id, radius, locationAlias)
        } else null
    }

    private fun parsePrecipitationTimeMessage(context: Context, data: Bundle): String? {
        // Untyped get is used because fields may not arrive as Strings. A non-String locKey or
        // locAlias makes its cast throw. This method uses the raw locAlias, so the
        // current-location substitution does not apply here.
        val locKey = data.get("locKey") as String?
        val locAlias = data.get("locAlias") as String?
        val startMinObj = data.get("startMin")
        val startMin: Int
        // startMin is read before the locKey check, so a non-numeric String value throws even
        // when the message would otherwise be null; a missing value yields a null message.
        if (startMinObj is String) {
            //startMin may arrive as a String
            startMin = Integer.parseInt(startMinObj.toString())
        } else {
            // A Number is truncated, so 15.9 becomes 15; any other non-String object also returns
            // null.
            startMin = (startMinObj as? Number)?.toInt() ?: return null
        }
        return if (locKey != null && !locKey.isEmpty() && locAlias != null && !locAlias.isEmpty()) {
            val id = context.resources.getIdentifier(locKey, "string", context.packageName)
            val newContext = getContextByLocale(context)
            // Arguments are passed as alias then minutes, so the resource must expect them in that
            // order.
            newContext.getString(id, locAlias, startMin)
        } else null
    }

    private fun parseNwsMessage(context: Context, data: Bundle, locationAlias: String): String? {
        val locKey = data.getString("locKey", null)
        val endDate = data.getString("endDate", null)
        val endTime = data.getString("endTime", null)
        // All three fields must be non-empty; they are passed as raw strings in alias, date, time
        // order.
        return if (locKey != null && !locKey.isEmpty() && endDate != null && !endDate.isEmpty() && endTime != null && !endTime.isEmpty()) {
            val id = context.resources.getIdentifier(locKey, "string", context.packageName)
            val newContext = getContextByLocale(context)
            newContext.getString(id, locationAlias, endDate, endTime)
        } else null
    }

    /**
     * Copies the caller's whole configuration and overrides only the locale, so settings such as
     * screen size carry into the returned context.
     */
    private fun getContextByLocale(context: Context): Context {
        configuration.setTo(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
