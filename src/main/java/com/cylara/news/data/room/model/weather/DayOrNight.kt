/*
 * Maps the codes D, N and X case-insensitively. Unknown input becomes UNKNOWN, and toString
 * returns the code.
 */
package com.cylara.news.data.room.model.weather

enum class DayOrNight(val value: String) {
    DAY("D"),
    NIGHT("N"),
    UNKNOWN("X");

    companion object {
        fun from(value: String) = values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: UNKNOWN
    }

    override fun toString() = value
}
