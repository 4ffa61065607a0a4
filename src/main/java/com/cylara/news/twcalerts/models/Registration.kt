package com.cylara.news.twcalerts.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Body of the TWC alert register and unregister requests.
 * @property siteCode = the app's TWC site code
 * @property address = the FCM token alerts are pushed to
 */
class Registration
{
    // Public and set directly by the caller; a null value leaves its key out of the body.
    var siteCode: String? = null
    var address: String? = null

    private var deviceId: String? = null
    private var pcl: Int? = null
    private var plv: Int? = null
    // Starts empty, so the body always carries a pushSettings array, [] when none were set.
    private var pushSettings: ArrayList<PushSetting> = ArrayList()

    fun setDeviceId(deviceId: String)
    {
        this.deviceId = deviceId
    }

    fun setPcl(pcl: Int)
    {
        this.pcl = pcl
    }

    fun setPlv(plv: Int)
    {
        this.plv = plv
    }

    // Keeps the given list itself, so later changes to it show up in the next toJson.
    fun setPushSettings(pushSettings: ArrayList<PushSetting>)
    {
        this.pushSettings = pushSettings
    }

    // Unset values are left out (JSONObject.put drops nulls), so an unregister body has no plv.
    @Throws(JSONException::class)
    fun toJson(): JSONObject
    {
        val out = JSONObject()
        out.put(KEY_SITE_CODE, siteCode)
        out.put(KEY_ADDRESS, address)
        out.put(KEY_DEVICE_ID, deviceId)
        out.put(KEY_PCL, pcl)
        out.put(KEY_PLV, plv)
        // Settings are written in list order.
        val settings = JSONArray()
        for (pushSetting in pushSettings)
        {
            settings.put(pushSetting.toJson())
        }
        out.put(KEY_PUSH_SETTINGS, settings)
        return out
    }

    companion object
    {
        private const val KEY_SITE_CODE: String = "siteCode"
        private const val KEY_ADDRESS: String = "address"
        private const val KEY_DEVICE_ID: String = "deviceId"
        private const val KEY_PCL: String = "pcl"
        private const val KEY_PLV: String = "plv"
        private const val KEY_PUSH_SETTINGS: String = "pushSettings"
    }
}
