/*
 * Settings screen: an AppSettings made in onAttach is read and written by every handler, so
 * onAttach must run before the views are used. onCreateView binds the rows and sends all clicks to
 * onClick, and onResume loads the stored values into the switches and labels. A switch change is
 * stored in AppSettings, and the ongoing-notification switch also starts or stops that
 * notification. The TV provider rows follow the stored sign-in flag through a preference LiveData,
 * which the logout row and the result of TveLoginActivity both change.
 */
package com.cylara.news.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.activity.AlertSettingsActivity
import com.cylara.news.activity.TwcAlertsActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.extensions.stopOngoingNotification
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.other.CPCHelper
import com.cylara.news.other.Launcher
import com.cylara.news.other.UrlHelper
import com.cylara.news.tve.login.TveLoginActivity
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.ReportingUtils
import com.cylara.news.view.TextSizeChooserView
import com.cylara.cpc.auth.CPAuthManager

/**
 * The settings screen (a home tab or its own screen): alert sound, ongoing weather notification
 * and its interval, temperature unit and video auto-play switches, text size; links to the alert
 * settings; TV provider sign-in and sign-out; the legal pages and the app information.
 */
class SettingsFragment : NbcFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        TextSizeChooserView.OnTextSizeChangeListener {

    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment = SettingsFragment()
    }

    /**
     * Built in onAttach from the attached context; the lateinit views are set only in
     * onCreateView, so neither may be read before those callbacks run.
     */
    private lateinit var appSettings: AppSettings
    private lateinit var alertSoundSwitch: CompoundButton
    private lateinit var ongoingNotificationSwitch: CompoundButton
    private lateinit var fahrenheitSwitch: CompoundButton
    private lateinit var autoPlaySwitch: CompoundButton
    private lateinit var ongoingNotificationInterval: TextView
    private lateinit var textSize: TextView
    private lateinit var tveLogin: View
    private lateinit var tveLogout: View

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appSettings = AppSettings(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        alertSoundSwitch = view.findViewById(R.id.settings_alert_sound_switch)
        ongoingNotificationSwitch = view.findViewById(R.id.settings_ongoing_notification_switch)
        fahrenheitSwitch = view.findViewById(R.id.settings_fahrenheit_switch)
        autoPlaySwitch = view.findViewById(R.id.settings_auto_play_switch)
        ongoingNotificationInterval = view.findViewById(R.id.settings_ongoing_notification_interval)
        textSize = view.findViewById(R.id.settings_text_size)
        tveLogin = view.findViewById(R.id.settings_tve_login)
        tveLogout = view.findViewById(R.id.settings_tve_logout)

        // These rows only need a click listener, so they are not kept as fields; tveLogin and
        // tveLogout are kept because updateTveRows changes their visibility.
        for (id in intArrayOf(R.id.settings_ongoing_notification_interval, R.id.settings_text_size, R.id.settings_alerts,
                R.id.settings_weather_alerts, R.id.settings_terms_of_service, R.id.settings_privacy_policy, R.id.settings_about)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        tveLogin.setOnClickListener(this)
        tveLogout.setOnClickListener(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nbcActivity?.toolbar?.setTitle(getString(R.string.settings))

        // The TV sign-in rows follow the stored sign-in state, also when it changes elsewhere.
        val preferences = view.context.getSharedPreferences(getString(R.string.database_name), Context.MODE_PRIVATE)
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed; a null
        // value counts as signed out through the == true check.
        SharedPreferenceBooleanLiveData(preferences, AppSettings.PREF_IS_TVE_AUTHENTICATED, false)
                .observe(viewLifecycleOwner, Observer { isAuthenticated -> updateTveRows(isAuthenticated == true) })
    }

    override fun onResume() {
        super.onResume()
        // Listeners are set after the values so restoring them is not taken for a user change.
        for (switch in arrayOf(alertSoundSwitch, ongoingNotificationSwitch, fahrenheitSwitch, autoPlaySwitch)) {
            switch.setOnCheckedChangeListener(null)
        }
        alertSoundSwitch.isChecked = appSettings.isNotificationAlertSoundEnabled
        ongoingNotificationSwitch.isChecked = appSettings.isOnGoingNotificationEnabled
        fahrenheitSwitch.isChecked = appSettings.isFahrenheitEnabled
        autoPlaySwitch.isChecked = appSettings.isVideoAutoPlayEnabled
        for (switch in arrayOf(alertSoundSwitch, ongoingNotificationSwitch, fahrenheitSwitch, autoPlaySwitch)) {
            switch.setOnCheckedChangeListener(this)
        }
        // Sets the rows directly as well, so they are right on every resume even before the
        // LiveData delivers a value.
        updateTveRows(appSettings.isTveAuthenticated)
        ongoingNotificationInterval.text = getString(R.string.settings_ongoing_notification_interval,
                appSettings.onGoingNotificationRefreshInterval)
        // Reuses the listener callback to write the label for the stored zoom level that fromSize
        // maps to a TextSize.
        onTextSizeChange(TextSizeChooserView.TextSize.fromSize(appSettings.textZoomLevel))
    }

    override fun onTextSizeChange(newTextSize: TextSizeChooserView.TextSize) {
        // The label comes from indexing the settings_text_sizes array by the enum ordinal, so the
        // array needs one entry per TextSize in declaration order; ordinal 2 reads the third
        // entry.
        textSize.text = getString(R.string.settings_text_size,
                resources.getStringArray(R.array.settings_text_sizes)[newTextSize.ordinal])
    }

    /**
     * Both rows are hidden when live TV is off in the manifest; otherwise exactly one shows. For
     * example, live TV on and signed out shows only the sign-in row.
     */
    private fun updateTveRows(isAuthenticated: Boolean) {
        val isLiveTvEnabled = ManifestUtils.getInstance().isWatchLiveTvEnabled
        tveLogin.visibility = if (isLiveTvEnabled && !isAuthenticated) View.VISIBLE else View.GONE
        tveLogout.visibility = if (isLiveTvEnabled && isAuthenticated) View.VISIBLE else View.GONE
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // A switch change that arrives while the fragment is detached is dropped, and nothing is
        // stored.
        val context = context ?: return
        when (buttonView.id) {
            R.id.settings_alert_sound_switch -> appSettings.isNotificationAlertSoundEnabled = isChecked
            R.id.settings_ongoing_notification_switch -> {
                appSettings.isOnGoingNotificationEnabled = isChecked
                if (isChecked) context.startOngoingNotification() else context.stopOngoingNotification()
            }
            R.id.settings_fahrenheit_switch -> appSettings.isFahrenheitEnabled = isChecked
            R.id.settings_auto_play_switch -> appSettings.isVideoAutoPlayEnabled = isChecked
        }
        // Tracked for each of the four switches, but the action records only the new on or off
        // state and not which switch changed.
        AnalyticsManager.getInstance().trackAction(if (isChecked) "toggle on" else "toggle off", "settings")
    }

    override fun onClick(view: View) {
        // Clicks are ignored when there is no hosting NbcActivity.
        val activity = nbcActivity ?: return
        when (view.id) {
            R.id.settings_ongoing_notification_interval -> {
                // The dialog items are the same array formatted, so the index of the tapped item
                // picks the matching value; tapping the second item stores intervals[1].
                val intervals = resources.getIntArray(R.array.settings_ongoing_notification_intervals)
                AlertDialog.Builder(activity)
                        .setItems(intervals.map { getString(R.string.settings_ongoing_notification_interval, it) }
                                .toTypedArray()) { _, which ->
                            appSettings.onGoingNotificationRefreshInterval = intervals[which]
                            ongoingNotificationInterval.text = getString(
                                    R.string.settings_ongoing_notification_interval, appSettings.onGoingNotificationRefreshInterval)
                            // Scheduling again under the same job id replaces the job with the new interval.
                            activity.startOngoingNotification()
                        }
                        .show()
            }
            R.id.settings_text_size -> TextSizeChooserView(activity).apply {
                setAnchorView(view)
                setOnTextSizeChangeListener(this@SettingsFragment)
                show()
            }
            R.id.settings_alerts -> startActivity(Intent(activity, AlertSettingsActivity::class.java))
            R.id.settings_weather_alerts -> startActivity(Intent(activity, TwcAlertsActivity::class.java))
            // The outcome comes back through onActivityResult under this request code.
            R.id.settings_tve_login -> startActivityForResult(TveLoginActivity.getIntent(activity), SettingsActivity.TVE_LOGIN_REQUEST_CODE)
            R.id.settings_tve_logout -> {
                // Signing out clears the chosen provider and calls logout with an empty callback,
                // so its result is not awaited; the stored flag is cleared at once, and the
                // observed preference then switches the rows.
                val cpcHelper = CPCHelper.instance
                cpcHelper.selectedMvpd = null
                cpcHelper.logout(CPAuthManager.LogoutCallback { })
                appSettings.isTveAuthenticated = false
                AnalyticsManager.getInstance().trackAction("tv provider logout", "settings")
            }
            // The terms address is passed through makeValidUrl first; the privacy address is
            // looked up by key in the manifest web links and passed as it is.
            R.id.settings_terms_of_service -> Launcher.launchBrowserActivityWithTitle(activity,
                    UrlHelper.makeValidUrl(ManifestUtils.getInstance().manifest.appUrls.settingsTermsOfService),
                    getString(R.string.terms_of_service))
            R.id.settings_privacy_policy -> Launcher.launchBrowserActivityWithTitle(activity,
                    ManifestUtils.getInstance().manifest.webLinks.getWebLinkUrl(getString(R.string.key_privacy_policy_url)),
                    getString(R.string.privacy_policy))
            // The about text is built by ReportingUtils; the dialog has only an OK button, which
            // just closes it.
            R.id.settings_about -> AlertDialog.Builder(activity)
                    .setTitle(R.string.about_us)
                    .setMessage(ReportingUtils.getSettingsDialogText(activity))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful sign-in sets the flag; a cancelled one leaves the stored state as it
        // was.
        if (requestCode == SettingsActivity.TVE_LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            appSettings.isTveAuthenticated = true
        }
    }
}
