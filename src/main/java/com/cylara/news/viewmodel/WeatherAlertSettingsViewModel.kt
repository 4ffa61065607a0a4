package com.cylara.news.viewmodel

import androidx.databinding.ObservableBoolean

/**
 * State of the three weather-alert switches; the switches bind to these values and the screen
 * sets them after saving each preference.
 */
class WeatherAlertSettingsViewModel : NbcViewModel() {

    /**
     * Each field notifies its bound switch itself, so no notifyChange is needed. All start off
     * until the screen sets the saved values.
     */
    val lightningAlert = ObservableBoolean(false)
    val precipitationAlert = ObservableBoolean(false)
    val nwsAlert = ObservableBoolean(false)

    fun setLightningAlert(isOn: Boolean) {
        // Setting the value the field already holds notifies nothing.
        lightningAlert.set(isOn)
    }

    fun setPrecipitationAlert(isOn: Boolean) {
        precipitationAlert.set(isOn)
    }

    fun setNwsAlert(isOn: Boolean) {
        nwsAlert.set(isOn)
    }
}
