/*
 * Turns one city's current weather and its alert counts into display strings, drawables and View
 * visibility constants for data binding. setCurrentCityWeather must run before any getter that
 * reads the city, because the lateinit property throws if it is read before being set. Setting the
 * city or isAdSold tells bindings that every property changed, so all getters run again and pick
 * up the Fahrenheit setting, night mode and ad state. Assigning alerts sends no notification, so
 * alert views refresh only on the next such change. Clicks go to the optional listener.
 */
package com.cylara.news.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View

import androidx.core.content.ContextCompat

import com.cylara.news.BR
import com.cylara.news.R
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.toDegrees
import com.cylara.news.extensions.toNonNull
import com.cylara.news.extensions.toTitleCase
import com.cylara.news.model.weather.Alerts
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.DateTimeUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.weather.forecast.WeatherBgUtils

import java.util.Locale

class WeatherOverviewViewModel(
    val context: Application,
    var onItemClickListener: NbcRecyclerView.Adapter.OnItemClickListener?
) : NbcAndroidViewModel(context), View.OnClickListener {
    private val settings = AppSettings(context)
    /**
     * Any getter that reads this before setCurrentCityWeather throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentCityWeather: City
    /**
     * A plain property: a new value shows only after a later change to the city or isAdSold
     * triggers a binding refresh.
     */
    var alerts: Alerts? = null
    var isAdSold: Boolean = false
        set(value) {
            field = value
            // The background, night mode and icon theme all depend on this flag, so every binding
            // is refreshed rather than a single property.
            notifyPropertyChanged(BR._all)
        }

    fun setCurrentCityWeather(city: City) {
        currentCityWeather = city
        notifyPropertyChanged(BR._all)
    }

    fun getFeelsLikeTemperature(): String {
        return if (settings.isFahrenheitEnabled)
            currentCityWeather.currentObservation.feelsLikeF.toDegrees()
        else
            currentCityWeather.currentObservation.feelsLikeC.toDegrees()
    }

    fun getChanceOfRain(): String {
        // Only the first hourly entry is used; an empty list or a null chance gives "0%".
        return "${currentCityWeather.hourlyForecast.firstOrNull()?.precipitationChance
            ?: 0}%"
    }

    fun getHumidity(): String {
        return "${currentCityWeather.currentObservation.relHumidity}%"
    }

    fun getWindSpeed(): String {
        // For example, a speed of 12 and cardinal "NW" gives "12 NW"; a null speed shows as 0.
        return "${currentCityWeather.currentObservation.wndSpdMph ?: 0} ${currentCityWeather.currentObservation.wndDirCardinal.toNonNull()}"
    }

    fun getSunrise(): String {
        // The time is formatted as "h:mm" and lowercased; a null sunrise time gives "--".
        return currentCityWeather.currentObservation.sunriseTimeLocal?.let {
            (DateTimeUtils.getFormattedTime(it, "h:mm") as String).lowercase(Locale.getDefault())
        } ?: "--"
    }

    fun getSunset(): String {
        return currentCityWeather.currentObservation.sunsetTimeLocal?.let {
            (DateTimeUtils.getFormattedTime(it, "h:mm") as String).lowercase(Locale.getDefault())
        } ?: "--"
    }

    fun getCurrentTemperature(): String {
        return if (settings.isFahrenheitEnabled)
            currentCityWeather.currentObservation.tempF.toDegrees()
        else
            currentCityWeather.currentObservation.tempC.toDegrees()
    }

    fun getForecastText(): String {
        return currentCityWeather.currentObservation.weatherTextForDisplay.toTitleCase()
    }

    private fun isNight(): Boolean {
        return currentCityWeather.currentObservation.isNight
    }

    fun isNightModeEnabled(): Boolean {
        // On a phone, night mode needs both a sold ad and a night observation, so with no ad sold
        // a phone stays in day mode even at night; other devices follow the observation alone.
        return if (DeviceInfo.isDeviceAPhone(context)) (isAdSold && isNight()) else isNight()
    }

    fun getBgDrawable(): Drawable? {
        // With a sold ad the background matches the condition text and day or night; otherwise it
        // is plain white.
        return if (isAdSold) {
            val bg = WeatherBgUtils.getWeatherBackgroundHandheld(
                getApplication(),
                currentCityWeather.currentObservation.weatherText, currentCityWeather.currentObservation.isNight
            )
            getApplication<Application>().getDrawable(bg)
        } else {
            ColorDrawable(ContextCompat.getColor(getApplication(), R.color.white))
        }
    }

    fun getForecastIcon(): String {
        // The theme name passed to the icon URL builder flips with night mode: "light" when night
        // mode is on, otherwise "dark".
        val theme = if (isNightModeEnabled()) "light" else "dark"
        return ManifestUtils.getInstance().manifest.appBaseUrls.getWeatherConditionIconUrl(
            theme,
            currentCityWeather.currentObservation.iconCode
        )
    }

    fun getForecastIconVisibility(): Int {
        return if (settings.isFahrenheitEnabled)
            // The icon is hidden when the temperature text is longer than two characters, e.g.
            // "100" hides it, while "72" or "-5" keeps it visible.
            if (currentCityWeather.currentObservation.tempF.toNonNull().length > 2) View.GONE else View.VISIBLE
        else
            if (currentCityWeather.currentObservation.tempC.toNonNull().length > 2) View.GONE else View.VISIBLE
    }

    fun getWeatherSchoolClosingAlert(): Spanned {
        // From API 24 the overload with FROM_HTML_MODE_LEGACY is used; older devices use the
        // single-argument form. The count is both the format argument and the plural selector,
        // e.g. 1 picks the singular text and 3 the plural.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                context.getString(
                    R.string.alerts_format_text, getSchoolAlertsCount(),
                    context.resources?.getQuantityString(
                        R.plurals.school_closing_text,
                        getSchoolAlertsCount()
                    )
                ), Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            Html.fromHtml(
                context.getString(
                    R.string.alerts_format_text, getSchoolAlertsCount(),
                    context.resources?.getQuantityString(
                        R.plurals.school_closing_text,
                        getSchoolAlertsCount()
                    )
                )
            )
        }
    }

    /**
     * Built the same way as the school closing text, but from the general weather alert count and
     * plural.
     */
    fun getWeatherSevereAlerts(): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                context.getString(
                    R.string.alerts_format_text, getWeatherAlertsCount(),
                    context.resources?.getQuantityString(
                        R.plurals.weather_alert_text,
                        getWeatherAlertsCount()
                    )
                ), Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            Html.fromHtml(
                context.getString(
                    R.string.alerts_format_text, getWeatherAlertsCount(),
                    context.resources?.getQuantityString(
                        R.plurals.weather_alert_text,
                        getWeatherAlertsCount()
                    )
                )
            )
        }
    }

    private fun getSchoolAlertsCount(): Int {
        // A null alerts object or null summary counts as zero, so the visibility getters hide the
        // alert views.
        return alerts?.schoolAlertSummary?.count ?: 0
    }

    private fun getWeatherAlertsCount(): Int {
        return alerts?.generalWeatherAlertsSummary?.count ?: 0
    }

    fun getAlertsVerticalDividerVisibility(): Int {
        // The vertical divider separates the two alert entries, so it shows only when both counts
        // are non-zero.
        return if (getSchoolAlertsCount() != 0 && getWeatherAlertsCount() != 0)
            View.VISIBLE
        else
            View.GONE
    }

    fun getAlertsHorizontalDividerVisibility(): Int {
        return if (isAlertsAvailable())
            View.VISIBLE
        else
            View.GONE
    }

    fun getSchoolClosingAlertsVisibility(): Int {
        return if (getSchoolAlertsCount() != 0)
            View.VISIBLE
        else
            View.GONE
    }

    fun getWeatherAlertVisibility(): Int {
        return if (getWeatherAlertsCount() != 0)
            View.VISIBLE
        else
            View.GONE
    }

    fun getWeatherInfoBottomItemsVisibility(): Int {
        // On a tablet, any alert hides the bottom items; phones always show them.
        return if (DeviceInfo.isDeviceATablet(context) && isAlertsAvailable())
            View.GONE
        else
            View.VISIBLE
    }

    private fun isAlertsAvailable(): Boolean {
        return (getSchoolAlertsCount() != 0 || getWeatherAlertsCount() != 0)
    }

    override fun onClick(v: View) {
        // Any other view id is ignored.
        when (v.id) {
            R.id.temperature -> {
                // A temperature click sends a string token, while the alert clicks send their view
                // id, so the listener must handle both kinds of argument.
                onItemClickListener?.onItemClick("SCROLL_TO_DAY_FORECAST")
            }
            R.id.school_closing_alerts -> {
                onItemClickListener?.onItemClick(R.id.school_closing_alerts)
            }
            R.id.severe_alerts -> {
                onItemClickListener?.onItemClick(R.id.severe_alerts)
            }
        }
    }

    companion object {
        /**
         * A tablet gets a selector drawable and a phone gets a plain icon. A null location or an
         * unmatched type returns 0, which callers must treat as no icon.
         */
        fun getLocationTypeIcon(location: TwcLocation?, context: Context): Int {
            val isTablet = DeviceInfo.isDeviceATablet(context)
            return when (location?.locationType) {
                TwcLocationType.CURRENT_LOCATION.value -> {
                    if (isTablet) R.drawable.current_location_selector else R.drawable.current_location_icon
                }
                TwcLocationType.HOME.value -> {
                    if (isTablet) R.drawable.weather_landing_home_selector else R.drawable.ic_weather_landing_home
                }
                TwcLocationType.WORK.value -> {
                    if (isTablet) R.drawable.weather_landing_work_selector else R.drawable.ic_weather_landing_work
                }
                else -> 0
            }
        }
    }
}
