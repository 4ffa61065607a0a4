/*
 * Settings screen with three weather alert switches: NWS, lightning and precipitation. A click
 * records the alert key in clickItem. Turning a switch on first checks that notifications are
 * enabled; lightning and precipitation also need location permission. Once the checks pass,
 * updatePreferenceValue stores the value and mirrors it into the view model bound to the layout.
 * Turning a switch off is stored directly. clickItem is saved with the instance state, because the
 * permission result arrives later and may reach a recreated fragment.
 */
package com.cylara.news.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.core.app.NotificationManagerCompat
import com.cylara.news.R
import com.cylara.news.databinding.FragmentWeatherAlertSettingsBinding
import com.cylara.news.extensions.startCurrentLocationService
import com.cylara.news.other.LocationHelper
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.viewmodel.WeatherAlertSettingsViewModel
import java.util.Locale

class TwcAlertsFragment : NbcFragment(), View.OnClickListener {

    private lateinit var weatherBinding: FragmentWeatherAlertSettingsBinding
    /**
     * The alert key of the last switch clicked; onRequestPermissionsResult reads it to know which
     * alert to enable.
     */
    private lateinit var clickItem : String
    /**
     * Built directly with its constructor, so it lives as long as this fragment instance.
     */
    private val settingsViewModel: WeatherAlertSettingsViewModel by lazy {
        WeatherAlertSettingsViewModel()
    }
    private val preference: SharedPreferences = SharedPreferences.getInstance()

    companion object {
        fun newInstance() = TwcAlertsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        weatherBinding = FragmentWeatherAlertSettingsBinding.inflate(inflater, container, false)
        // Restores the key written in onSaveInstanceState; on a first creation it stays
        // uninitialized.
        savedInstanceState?.getString("clickItem")?.let { clickItem = it }
        return weatherBinding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        weatherBinding.alertSettingsViewModel = settingsViewModel
        initialize()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard is needed because the lateinit stays unset until a switch is clicked, and
        // reading it then would throw.
        if (::clickItem.isInitialized) outState.putString("clickItem", clickItem)
    }

    private fun initialize() {
        nbcActivity?.toolbar?.let {
            it.setTitle(getString(R.string.weather_alerts_title).uppercase(Locale.getDefault()))
            it.setNavigationIcon(R.drawable.ic_back_arrow_location_search)
        }

        weatherBinding.twcPrecipitationAlert.setOnClickListener(this)
        weatherBinding.twcLightningAlertSwitch.setOnClickListener(this)
        weatherBinding.twcNwsAlertSwitch.setOnClickListener(this)
        setInitialData()
    }

    /**
     * Without location permission both location-based switches are forced off and a request is
     * sent with code 12, which onRequestPermissionsResult matches.
     */
    private fun checkPermissionEnabled(alertType: String) {
        if (!LocationHelper.hasLocationPermission(activity!!)) {
            settingsViewModel.setLightningAlert(false)
            settingsViewModel.setPrecipitationAlert(false)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 12)
        } else {
            updatePreferenceValue(alertType, true)
        }
    }

    private fun checkNotificationON(): Boolean {
        return NotificationManagerCompat.from(activity!!).areNotificationsEnabled()
    }

    /**
     * Only the switch just turned on is reverted and no preference is written; the dialog is
     * tagged with its own toString.
     */
    private fun showNotificationDialog(alertType: String) {
        when(alertType) {
            AlertUtils.ALERT_LIGHTNING -> {
                settingsViewModel.setLightningAlert(false)
            }
            AlertUtils.ALERT_PRECIPITATION -> {
                settingsViewModel.setPrecipitationAlert(false)
            }
            AlertUtils.ALERT_NWS -> {
                settingsViewModel.setNwsAlert(false)
            }
        }
        NbcNotificationPermissionDialog().run {
            show(childFragmentManager, this.toString())
        }
    }

    override fun onClick(buttonView: View) {
        // Example: turning lightning on gives clickItem = ALERT_LIGHTNING. With notifications on,
        // the path goes through checkPermissionEnabled; with location granted it ends in
        // updatePreferenceValue(ALERT_LIGHTNING, true).
        clickItem = when (buttonView.id) {
            R.id.twc_nws_alert_switch -> AlertUtils.ALERT_NWS
            R.id.twc_lightning_alert_switch -> AlertUtils.ALERT_LIGHTNING
            R.id.twc_precipitation_alert -> AlertUtils.ALERT_PRECIPITATION
            else -> ""
        }
        // Every view registered in initialize is treated as a Switch; a CompoundButton toggles
        // before its click listener runs, so isChecked is the new state.
        if (((buttonView as Switch).isChecked)) {
            checkPermissions(clickItem)
        } else {
            updatePreferenceValue(clickItem, false)
        }
    }

    private fun checkPermissions(type: String) {
        if (checkNotificationON()) {
            // NWS alerts need only notifications, while lightning and precipitation also need
            // location.
            if (type == AlertUtils.ALERT_LIGHTNING || type == AlertUtils.ALERT_PRECIPITATION) {
                checkPermissionEnabled(type)
            } else {
                updatePreferenceValue(AlertUtils.ALERT_NWS, true)
            }
        } else {
            showNotificationDialog(type)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == 12) {
            // On denial nothing is stored, and the switches stay off as they were set before the
            // request. On grant the location service starts and the remembered alert is enabled.
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity?.startCurrentLocationService(true)
                updatePreferenceValue(clickItem, true)
            }
        }
    }

    private fun updatePreferenceValue(alert: String, value: Boolean) {
        // The preference is written first, and then the matching view-model flag updates the
        // switch.
        preference.put(alert, value)
        when (alert) {
            AlertUtils.ALERT_LIGHTNING -> {
                settingsViewModel.setLightningAlert(value)
            }
            AlertUtils.ALERT_PRECIPITATION -> {
                settingsViewModel.setPrecipitationAlert(value)
            }
            AlertUtils.ALERT_NWS -> {
                settingsViewModel.setNwsAlert(value)
            }
        }
    }

    private fun setInitialData() {
        // With notifications off, no stored value is loaded; lightning and precipitation are
        // loaded only when location permission is also held.
        if(checkNotificationON()) {
            if (LocationHelper.hasLocationPermission(activity!!)) {
                settingsViewModel.setLightningAlert(preference.getBoolean(AlertUtils.ALERT_LIGHTNING))
                settingsViewModel.setPrecipitationAlert(preference.getBoolean(AlertUtils.ALERT_PRECIPITATION))
            }
            settingsViewModel.setNwsAlert(preference.getBoolean(AlertUtils.ALERT_NWS))
        }
    }
}
