/*
 * Presents one forecast day to data binding, choosing between the day's daytime and nighttime
 * fields. setDay stores the Day, works out once whether night values apply, and raises a change
 * for every bindable property, so each getter then reads that cached flag. Temperatures follow the
 * Fahrenheit setting in AppSettings, and numeric fields fall back to 0 when the day lacks them.
 */
package com.cylara.news.weather.forecast.daily

import android.app.Application
import androidx.databinding.Bindable
import com.cylara.news.BR
import com.cylara.news.data.room.model.weather.Day
import com.cylara.news.data.room.model.weather.DayOrNight
import com.cylara.news.data.room.model.weather.WeatherIconMapper
import com.cylara.news.extensions.toDegrees
import com.cylara.news.extensions.toTitleCase
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.DateTimeUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.NbcAndroidViewModel
import com.cylara.news.weather.forecast.WeatherBgUtils
import java.util.Locale
import java.util.regex.Pattern

class DayForecastDetailViewModel(context: Application) : NbcAndroidViewModel(context) {

    private val settings = AppSettings(context)
    private var day: Day? = null

    /**
     * Cached result of displayNightValues(); it is refreshed only inside setDay, so changing day
     * any other way leaves it stale.
     */
    private var displayNightValues = false

    fun setDay(day: Day) {
        this.day = day
        // The flag is computed before the notification so that every getter re-read by the
        // bindings sees the new mode.
        displayNightValues = displayNightValues()
        notifyPropertyChanged(BR._all)
    }

    fun getMaximumTemperature(): String? {
       // The Fahrenheit value is passed through as stored, while Celsius comes from the
       // temperature's own conversion; a missing day or temperature yields null before toDegrees
       // is applied.
       val temp =  if (settings.isFahrenheitEnabled) {
           day?.getHighTemperature()?.getValue()
        } else {
            day?.getHighTemperature()?.toCelsius()
        }
        return temp?.toString().toDegrees()
    }

    fun getMinimumTemperature(): String? {
        val temp = if (settings.isFahrenheitEnabled) {
            day?.getLowTemperature()?.value
        } else {
            day?.getLowTemperature()?.toCelsius()
        }
        return temp?.toString().toDegrees()
    }

    fun getSkyText(): String? = when {
        displayNightValues -> day?.skyTextNight
        else -> day?.skyTextDay
    }

    fun getShortSkyText(): String? {
        var str = getSkyText()
        // Only a sky text that is exactly "Thunderstorms", ignoring case, is shortened; for
        // example "Scattered Thunderstorms" fails the equals check and keeps its full wording.
        if ("Thunderstorms".equals(str, ignoreCase = true)) {
            str = str?.replace(Regex("(?i)" + Pattern.quote("Thunderstorms")), "T-Storms")
        }
        return toTitleCase(str)
    }

    fun getPhraseText(): String? = when {
        displayNightValues -> day?.phraseNight
        else -> day?.phraseDay
    }

    /**
     * With no day set, Kotlin's null toString gives the text "null" rather than null.
     */
    fun getUvIndex() = day?.uvIdx.toString()

    fun getUvDescription(): String? = day?.uvDescr

    fun getUvWarning(): String? = day?.uvWarn

    fun getSunrise(): String {
        return DateTimeUtils.getFormattedTime(day?.sunrise, "h:mm a")!!.lowercase(Locale.getDefault())
    }

    fun getSunset(): String {
        return DateTimeUtils.getFormattedTime(day?.sunset, "h:mm a")!!.lowercase(Locale.getDefault())
    }

    /**
     * Picks the night or day chance by the cached flag, defaulting to 0; for example a chance of
     * 40 is shown by getPrecipitationChanceWithUnit as "40%".
     */
    fun getPrecipitationChance() = when {
        displayNightValues -> day?.precipChanceNight
        else -> day?.precipChanceDay
    } ?: 0

    fun getPrecipitationChanceWithUnit() = getPrecipitationChance().toString() + "%"

    fun getRelativeHumidity() = when {
        displayNightValues -> day?.relHumidityNight
        else -> day?.relHumidity
    } ?: 0

    fun getWindSpeed() = when {
        displayNightValues -> day?.wndSpdMphNight
        else -> day?.wndSpdMph
    } ?: 0

    fun getWindDirectionCardinal() = when {
        displayNightValues -> day?.wndDirCardinalNight
        else -> day?.wndDirCardinal
    }

    /**
     * Requires setDay to have been called first, since both reads use day!! and throw otherwise.
     */
    fun getDayText(): String {
        return StringBuilder().apply {
            append(day!!.dayOfWk).append(' ')
            append(DateTimeUtils.getForecastDateString(day!!.validDateLocal))
        }.toString()
    }

    /**
     * Bindable, so the BR._all notification in setDay makes the layout re-read this URL.
     */
    @get:Bindable
    val weatherConditionImageUrl: String
        get() {
            // A missing icon code becomes 0, and the code is mapped to a legacy code together with
            // DAY or NIGHT before the manifest's base URLs turn it into an icon address.
            val iconCode = when {
                displayNightValues -> day?.iconCodeNight
                else -> day?.iconCodeDay
            } ?: 0
            val dayOrNight = if (displayNightValues) DayOrNight.NIGHT else DayOrNight.DAY
            return ManifestUtils.getInstance().getManifest().appBaseUrls.getWeatherConditionIconUrl(
                    WeatherIconMapper.getLegacyIconCode(
                        iconCode,
                        dayOrNight
                    )
                )
        }

    /**
     * The background is chosen from the same day or night sky text as getSkyText.
     */
    fun getBackgroundImage() =
        WeatherBgUtils.getWeatherBackgroundDrawable(getApplication<Application>(), getSkyText(), false)

    // Night values are shown once the day's sky text is no longer available
    fun displayNightValues() = day?.skyTextDay.isNullOrEmpty()
}
