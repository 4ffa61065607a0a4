package com.cylara.news.extensions

import android.app.Activity
import android.content.Context

/*
 * The Context and Activity extensions of ContextUtils.kt and ActivityUtils.kt in call form, for
 * callers that pass the receiver as the argument, e.g. startOngoingNotification(context).
 */

fun startOngoingNotification(context: Context) = context.startOngoingNotification()

/**
 * Each wrapper only forwards its argument; the behaviour lives in the extension it calls.
 */
fun stopOngoingNotification(context: Context) = context.stopOngoingNotification()

fun startLocationService(context: Context) = context.startLocationService()

fun stopLocationService(context: Context) = context.stopLocationService()

/**
 * showUserPrompt is passed through unchanged.
 */
fun startCurrentLocationService(activity: Activity, showUserPrompt: Boolean) =
    activity.startCurrentLocationService(showUserPrompt)
