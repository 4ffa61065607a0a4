package com.cylara.news.extensions

/*
 * The String extensions of StringUtils.kt in call form, for callers that pass the string as the
 * argument, e.g. toNonNull(url).
 */

fun toNonNull(value: String?): String = value.toNonNull()

/**
 * Gives the same result as the extension, including for null.
 */
fun toDegrees(value: String?): String = value.toDegrees()

fun toTitleCase(value: String?): String = value.toTitleCase()
