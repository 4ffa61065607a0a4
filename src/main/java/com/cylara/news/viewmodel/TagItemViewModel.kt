/*
 * Backs one row of an alert settings list, which is either an Airship push tag or a weather alert.
 * For a tag, the checked state lives in the Airship channel's tag set and is mirrored into a Room
 * repository. For a weather alert, it lives in SharedPreferences keys chosen by matching the alert
 * title against string resources. Reads and toggles branch on tag first. Toggles are reported to
 * analytics unless the row belongs to onboarding.
 */
package com.cylara.news.viewmodel

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.room.AlertTagRepository
import com.cylara.news.data.room.model.Tag
import com.cylara.news.interfaces.AlertCheckedCallback
import com.cylara.news.other.TwcAlertsViewModel
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.SharedPreferences
import com.urbanairship.UAirship

/**
 * Getters and handlers use tag when it is non-null and otherwise force-unwrap twcAlert, so at
 * least one of the two must be non-null.
 */
class TagItemViewModel(
    private val context: Context,
    private val alertCallback: AlertCheckedCallback,
    private val tag: Tag?,
    private val twcAlert: TwcAlertsViewModel?
) {

    /**
     * Set through setIsFromOnBoarding; while true, onCheckedChanged sends no analytics.
     */
    private var isFromOnBoarding = false
    private var dividerVisibility = View.VISIBLE
    private val alertTagRepository = AlertTagRepository()

    val itemDividerVisibility: Int
        get() = dividerVisibility

    val description: String?
        get() {
            return if (tag != null) tag.description else twcAlert!!.subtitle
        }

    val descriptionVisibility: Int
        get() {
            // Hides the description only when the active source has a null or empty text.
            if (tag != null && tag.description.isNullOrEmpty()) {
                return View.GONE
            } else if (twcAlert != null && twcAlert.subtitle.isNullOrEmpty()) {
                return View.GONE
            }
            return View.VISIBLE
        }

    val displayName: String?
        get() {
            return if (tag != null) tag.displayName else twcAlert!!.title
        }

    /**
     * For a tag, checked means the current Airship channel tag set contains the tag's name.
     */
    val isTagItemChecked: Boolean
        get() {
            return if (tag != null) {
                val airship = UAirship.shared()
                val channel = airship.channel
                channel.tags.contains(tag.name)
            } else {
                isTwcAlertChecked()
            }
        }

    /**
     * Reflects the system-level notification permission for the app, so every row is disabled
     * together when notifications are off.
     */
    val isTagItemEnabled: Boolean
        get() = NotificationManagerCompat.from(context).areNotificationsEnabled()

    val tagItemColor: Int
        get() {
            val enableColor = ContextCompat.getColor(context, R.color.alert_tag_color)
            val disableColor = Color.GRAY
            return if (isTagItemEnabled) enableColor else disableColor
        }

    /**
     * Defaults apply when nothing is stored yet: severe weather and precipitation start on,
     * lightning starts off, and any other title counts as checked.
     */
    private fun isTwcAlertChecked(): Boolean {
        val sharedPreferences = SharedPreferences.getInstance()
        return if (twcAlert!!.title.equals(context.getString(R.string.severe_weather_alerts_title), ignoreCase = true)) {
            sharedPreferences.getBoolean(AlertUtils.ALERT_NWS, true)
        } else if (twcAlert.title.equals(context.getString(R.string.lightning_alerts_title), ignoreCase = true)) {
            sharedPreferences.getBoolean(AlertUtils.ALERT_LIGHTNING, false)
        } else if (twcAlert.title.equals(context.getString(R.string.precipitation_alerts_title), ignoreCase = true)) {
            sharedPreferences.getBoolean(AlertUtils.ALERT_PRECIPITATION, true)
        } else {
            true
        }
    }

    fun setIsFromOnBoarding(isFromOnBoarding: Boolean) {
        this.isFromOnBoarding = isFromOnBoarding
    }

    fun setItemDividerVisibility(isVisible: Boolean) {
        dividerVisibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * For a tag, adds or removes it on the Airship channel and then updates the Room copy. For a
     * weather alert, writes the matching preference.
     */
    fun onCheckedChanged(buttonView: View, isChecked: Boolean) {
        if (tag != null) {
            val tagName = tag.name
            val airship = UAirship.shared()
            val tagEditor = airship.channel.editTags()

            if (isChecked) {
                tagEditor.addTag(tagName)
            } else {
                tagEditor.removeTag(tagName)
            }
            tagEditor.apply()

            // The repository update is posted to the main looper because observeForever must be
            // called on the main thread.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                updateTagRepository(isChecked)
            }
        } else {
            // TWC case => Handle that condition
            updateAlertPreferences(isChecked)
        }

        if (!isFromOnBoarding) {
            if (isChecked) {
                AnalyticsManager.getInstance().trackAction("toggle on", "alerts segment toggle")
            } else {
                AnalyticsManager.getInstance().trackAction("toggle off", "alerts segment toggle")
            }
        }
    }

    private fun updateTagRepository(isChecked: Boolean) {
        // The id is passed through toInt().toString() to build the string key that findTagById
        // takes.
        val liveData: LiveData<Tag> = alertTagRepository.findTagById(tag!!.id.toInt().toString())
        val observer: Observer<Tag?> = object : Observer<Tag?> {
            override fun onChanged(tag: Tag?) {
                // Removing the observer in its first callback makes this a one-shot read; with
                // observeForever it would otherwise stay registered and save on every later
                // change.
                liveData.removeObserver(this)
                if (tag != null) {
                    tag.isUserPreferenceEnable = isChecked
                    alertTagRepository.saveTag(tag)
                }
            }
        }
        liveData.observeForever(observer)
    }

    /**
     * Titles matching none of the three alerts are not saved, while isTwcAlertChecked keeps
     * reporting them as checked.
     */
    private fun updateAlertPreferences(isChecked: Boolean) {
        val sharedPreferences = SharedPreferences.getInstance()
        if (twcAlert!!.title.equals(context.getString(R.string.severe_weather_alerts_title), ignoreCase = true)) {
            sharedPreferences.put(AlertUtils.ALERT_NWS, isChecked)
        } else if (twcAlert.title.equals(context.getString(R.string.lightning_alerts_title), ignoreCase = true)) {
            sharedPreferences.put(AlertUtils.ALERT_LIGHTNING, isChecked)
        } else if (twcAlert.title.equals(context.getString(R.string.precipitation_alerts_title), ignoreCase = true)) {
            sharedPreferences.put(AlertUtils.ALERT_PRECIPITATION, isChecked)
        }
    }

    /**
     * Each call returns a new listener that only forwards the click to alertCallback.
     */
    fun onClickItem(): View.OnClickListener {
        return View.OnClickListener { alertCallback.onAlertItemClicked() }
    }

}
