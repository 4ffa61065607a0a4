/*
 * Null-tolerant string helpers for display: null becomes an empty string or a placeholder, and
 * toTitleCase trims and capitalizes words.
 */
package com.cylara.news.extensions

import java.util.Locale

/**
 * Returns the receiver unless it is null, otherwise defaultValue.
 */
fun String?.toNonNull(defaultValue: String) = this ?: defaultValue.toNonNull()

fun String?.toNonNull(): String {
    return this ?: ""
}

fun String?.toUpperCase(): String {
    return this?.toUpperCase(Locale.getDefault()) ?: ""
}

fun String?.toDegrees(): String {
    // Null or empty gives "--"; "21" gives "21°".
    return if (this.isNullOrEmpty()) "--" else "$this\u00B0"
}

fun String?.removeWhiteSpaces(): String {
    return toNonNull().replace("\\s".toRegex(), "")
}

fun String?.toTitleCase(): String {
    val nonNull = this ?: return ""
    if (nonNull.isEmpty()) return nonNull
    val separators = Regex(" ")

    var startIndex = 0
    var endIndex = nonNull.length - 1
    var startFound = false
    // Trims characters with codes up to ' ' from both ends, like String.trim; for "   " startIndex
    // passes endIndex and the result is empty.
    while (startIndex <= endIndex) {
        val index = if (startFound) endIndex else startIndex
        val match = nonNull[index] <= ' '
        if (!startFound) {
            if (!match) startFound = true else startIndex += 1
        } else {
            if (!match) break else endIndex -= 1
        }
    }

    val trimString = nonNull.subSequence(startIndex, endIndex + 1).toString()
    val splits = trimString.split(separators)
    val lastNonEmpty = splits.indexOfLast { it.isNotEmpty() }
    val safe =
        if (splits.isEmpty() || lastNonEmpty < 0) splits.filter { true } else splits.take(lastNonEmpty + 1)
    // Uppercases each word's first letter; empty pieces from repeated spaces add nothing, so "
    // hello  world " becomes "Hello World".
    return safe.withIndex().joinToString(separator = "") { (index, value) ->
        if (value.isEmpty()) return@joinToString ""
        val updatedString = if (value.length == 1) value.toUpperCase() else value.substring(
            0,
            1
        ).toUpperCase() + value.substring(1)
        if (index < safe.size - 1) {
            updatedString + " "
        } else updatedString
    }


}
