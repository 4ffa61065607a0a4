/*
 * Loads the Chicago weather stubs that the content server serves, parses them with Gson into the
 * column records and checks their conversion into Day, Hour and CurrentObservation values under
 * Robolectric. Each test converts a served file as it is, or first edits the JSON tree or the
 * record's fields to force an edge case. It then compares the converted values with the raw arrays
 * they came from.
 */
package com.cylara.news.weather

import com.cylara.news.data.room.model.weather.CurrentObservation
import com.cylara.news.data.room.model.weather.DailyForecastRecord
import com.cylara.news.data.room.model.weather.Day
import com.cylara.news.data.room.model.weather.Hour
import com.cylara.news.data.room.model.weather.HourlyForecastRecord
import com.cylara.news.model.weather.CurrentConditions
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The weather service's column records (as the content server serves them) turned into the Day,
 * Hour and CurrentObservation values the weather tab shows.
 */
@RunWith(RobolectricTestRunner::class)
class ForecastRecordConversionTest {
    private val gson = Gson()

    /**
     * The path is relative to the working directory. Each call parses the file anew, so a caller
     * may change the tree it gets back without affecting later calls.
     */
    private fun served(name: String): JsonObject =
        JsonParser.parseString(File("stubs/server/data/weather/Chicago/$name.json").readText()).asJsonObject

    @Test
    fun eachDayTakesItsOwnDayAndNightPart() {
        val record = gson.fromJson(served("daily"), DailyForecastRecord::class.java)
        val days = record.dailyForecastItems.map { Day(it) }
        // The daily stub holds ten forecast days, and each one becomes a Day.
        assertEquals(10, days.size)
        // Day 2 reads day parts 4 (day) and 5 (night).
        val parts = served("daily").getAsJsonArray("daypart")[0].asJsonObject
        assertEquals(record.dayOfWeek[2], days[2].dayOfWk)
        assertEquals(parts.getAsJsonArray("wxPhraseLong")[4].asString, days[2].skyTextDay)
        assertEquals(parts.getAsJsonArray("narrative")[5].asString, days[2].phraseNight)
        assertEquals(record.temperatureMax[2], days[2].getHighTemperature()?.value)
        assertEquals(record.temperatureMin[2], days[2].getLowTemperature()?.value)
    }

    @Test
    fun aPassedDayPartFallsBackToTheNightAndTheMinimum() {
        val json = served("daily")
        json.getAsJsonArray("temperatureMax").set(0, JsonNull.INSTANCE)
        val parts = json.getAsJsonArray("daypart")[0].asJsonObject
        // Slot 0 of every daypart column is today's day half, so nulling all of them makes that
        // part look already passed. The cast assumes that every daypart entry is an array.
        for ((_, value) in parts.entrySet()) {
            (value as JsonArray).set(0, JsonNull.INSTANCE)
        }
        // Slot 1 is tonight's part, so the UV index of 9 can only reach uvIdx from the night half.
        parts.getAsJsonArray("uvIndex").set(1, gson.toJsonTree(9))
        val today = Day(gson.fromJson(json, DailyForecastRecord::class.java).dailyForecastItems[0])
        assertEquals(json.getAsJsonArray("temperatureMin")[0].asInt, today.getHighTemperature()?.value)
        assertNull(today.skyTextDay)
        assertEquals(9, today.uvIdx)
        assertEquals("1", today.uvWarn)
    }

    @Test
    fun hoursFollowTheirDayPartForTheIcon() {
        val record = gson.fromJson(served("hourly"), HourlyForecastRecord::class.java)
        val hours = record.hourlyForecastItems.map { Hour(it) }
        assertEquals(24, hours.size)
        // A day code (30, partly cloudy) in a night hour shows the night icon (29), and back.
        record.iconCode = record.iconCode.map { 30 }
        record.dayOrNight = record.dayOrNight.mapIndexed { i, _ -> if (i == 0) "N" else "D" }
        val mapped = record.hourlyForecastItems.map { Hour(it) }
        assertEquals("29", mapped[0].legacyIconCode)
        assertEquals("30", mapped[1].legacyIconCode)
        // The edits touch only the icon code and day or night columns, so temperature slot 5 still
        // lands on hour 5.
        assertEquals(record.temperature[5], mapped[5].temperature.value)
    }

    @Test
    fun currentObservationConvertsToCelsiusAndShortensThunderstorms() {
        val conditions = gson.fromJson(served("current"), CurrentConditions::class.java)
        conditions.temperature = 34
        conditions.temperatureFeelsLike = 27
        conditions.iconCode = null
        conditions.wxPhraseLong = "THUNDERSTORM"
        val observation = CurrentObservation(conditions)
        assertEquals("34", observation.tempF)
        // 34°F gives (34−32)×5/9 ≈ 1.1, shown as "1".
        assertEquals("1", observation.tempC)
        // 27°F gives (27−32)×5/9 ≈ −2.78, which is expected as "-3", so the value is rounded
        // rather than truncated toward zero.
        assertEquals("-3", observation.feelsLikeC)
        // With no icon code, the observation still reports "44".
        assertEquals("44", observation.iconCode)
        assertEquals("T-Storms", observation.weatherTextForDisplay)
    }
}
