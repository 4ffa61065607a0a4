/*
 * Describes one alert push subscription and turns it into JSON. Callers fill a Builder, and its
 * build() hands every value to the private constructor. The constructor keeps only the fields that
 * belong to the chosen type constant and copies the location list. toJson() then writes the type,
 * that type's own fields and, if there are any, the locations, using the short keys in the
 * companion object.
 */
package com.cylara.news.twcalerts.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * Types of TWC Alert Push Settings
 * @property type = push setting type
 * @property locs = alert locations, dictated by push setting
 */
class PushSetting
{
    // Null when the builder got no type or a value matching none of the four constants, since the
    // constructor only assigns it inside a matching branch.
    var type: Int? = null
    var locs: ArrayList<TwcAlertLocation> = ArrayList()

    // Only the fields of the selected type get a value and the rest stay null; toJson() reads back
    // exactly the same per-type subset.
    private var minDbz: Int? = null
    private var maxRange: Int? = null
    private var freq: Int? = null
    private var maxStartTime: Int? = null
    private var subTyp: Int? = null

    /**
     * @param type: one of the TWC alert types. Lightning, Precipitation Time, Precipitation Distance, or NWS
     */
    private constructor(type: Int?, subTypes: Int?, frequency: Int?, minDbz: Int?, maxRange: Int?, maxStartTime: Int?, locations: ArrayList<TwcAlertLocation>)
    {
        // Copies the builder's list instead of keeping it, so later changes to the list passed to
        // setLocations do not reach this setting.
        locs.clear()
        locs.addAll(locations)

        // Values set on the builder for another type are dropped here; for example, a minDbz given
        // together with LIGHTNING is never stored. An unknown type leaves every field null except
        // the locations.
        when (type)
        {
            LIGHTNING ->
            {
                this.type = LIGHTNING
                this.maxRange = maxRange
            }
            PRECIPITATION_DISTANCE ->
            {
                this.type = PRECIPITATION_DISTANCE
                this.minDbz = minDbz
                this.maxRange = maxRange
            }
            PRECIPITATION_TIME ->
            {
                this.type = PRECIPITATION_TIME
                this.freq = frequency
                this.maxStartTime = maxStartTime
            }
            NWS ->
            {
                this.type = NWS
                this.subTyp = subTypes
            }
        }
    }

    fun toJson(): JSONObject
    {
        val out = JSONObject()
        out.put(KEY_TYPE, type)

        // Mirrors the constructor branches, so each type writes exactly the fields it stored; for
        // example, PRECIPITATION_DISTANCE built with minDbz 20 and maxRange 50 yields type 5,
        // minDbz 20 and maxRange 50.
        when (type)
        {
            LIGHTNING ->
            {
                out.put(KEY_MAX_RANGE, maxRange)
            }
            PRECIPITATION_DISTANCE  ->
            {
                out.put(KEY_MIN_DBZ, minDbz)
                out.put(KEY_MAX_RANGE, maxRange)
            }
            PRECIPITATION_TIME ->
            {
                out.put(KEY_FREQUENCY, freq)
                out.put(KEY_MAX_START_TIME, maxStartTime)
            }
            NWS ->
            {
                out.put(KEY_SUB_TYPES, subTyp)
            }
        }


        // The locations key is left out entirely when the list is empty, rather than being written
        // as an empty array.
        if (locs.isNotEmpty())
        {
            val json = JSONArray()
            for (loc in locs)
            {
                json.put(loc.toJson())
            }
            out.put(KEY_LOCATIONS, json)
        }
        return out
    }

    companion object
    {
        // TWC Alert Type enum
        const val LIGHTNING: Int = 3
        const val PRECIPITATION_DISTANCE: Int = 5
        const val PRECIPITATION_TIME: Int = 8
        const val NWS: Int = 7

        // Data Keys
        private const val KEY_TYPE: String = "type"
        private const val KEY_MIN_DBZ: String = "minDbz"
        private const val KEY_MAX_RANGE: String = "maxRange"
        private const val KEY_FREQUENCY: String = "freq"
        private const val KEY_MAX_START_TIME: String = "maxStartTime"
        private const val KEY_SUB_TYPES: String = "subTyp"
        private const val KEY_LOCATIONS: String = "locs"
    }

    /**
     * Builder pattern for making new PushSetting objects
     */
    class Builder
    {
        // Every field starts null and the setters take non-null Ints, so anything never set
        // reaches the constructor as null.
        private var type: Int? = null

        private var subTypes: Int? = null
        private var frequency: Int? = null
        private var maxRange: Int? = null
        private var minDbz: Int? = null
        private var maxStartTime: Int? = null
        private var locations: ArrayList<TwcAlertLocation> = ArrayList()

        // Stores the caller's list by reference; build() copies its contents into the new setting.
        fun setLocations(locations: ArrayList<TwcAlertLocation>): Builder
        {
            this.locations = locations
            return this
        }

        fun setType(type: Int): Builder
        {
            this.type = type
            return this
        }

        fun setMaxRange(maxRange: Int): Builder
        {
            this.maxRange = maxRange
            return this
        }

        fun setMinDbz(minDbz: Int): Builder
        {
            this.minDbz = minDbz
            return this
        }

        fun setSubType(subType: Int): Builder
        {
            this.subTypes = subType
            return this
        }

        fun setFrequency(frequency: Int): Builder
        {
            this.frequency = frequency
            return this
        }

        fun setMaxStartTime(maxStartTime: Int): Builder
        {
            this.maxStartTime = maxStartTime
            return this
        }

        // Can be called more than once; each call yields a separate PushSetting built from the
        // builder's current values.
        fun build(): PushSetting
        {
            return PushSetting(type, subTypes, frequency, minDbz, maxRange, maxStartTime, locations)
        }
    }
}
