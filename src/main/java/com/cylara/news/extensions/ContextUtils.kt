package com.cylara.news.extensions

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.cylara.news.locationservice.LocationUpdateUtils
import com.cylara.news.locationservice.LocationUpdatesBroadcastReceiver
import com.cylara.news.ongoingnotification.OngoingNotificationJobService
import com.cylara.news.settings.AppSettings

fun Context.startLocationService() {
    LocationUpdatesBroadcastReceiver.setPreventDuplicate(false)
    LocationUpdateUtils(this).requestLocationUpdates(null, false)
}

fun Context.stopLocationService() {
    LocationUpdateUtils(this).removeLocationUpdates()
}

/**
 * Returns before scheduling when the ongoing notification is disabled in settings.
 */
fun Context.startOngoingNotification() {
    val settings = AppSettings(this)
    //Do not schedule, if the on going notification is disabled
    if (!settings.isOnGoingNotificationEnabled) {
        return
    }

    val dataServiceComponent = ComponentName(this, OngoingNotificationJobService::class.java)
    // 12 is the ongoing notification job id
    val builder = JobInfo.Builder(12, dataServiceComponent)
    builder.apply {
        // The interval is in minutes, e.g. 30 becomes 30 * 60 * 1000 = 1,800,000 ms.
        setPeriodic(settings.onGoingNotificationRefreshInterval * 60 * 1000L) //Repeat every “onGoingNotificationRefreshInterval” minutes
        // Exponential backoff starts at 180,000 ms (3 minutes) and grows with each failed run.
        setBackoffCriteria(1000 * 60 * 3L, JobInfo.BACKOFF_POLICY_EXPONENTIAL) //wait at least 3 mins before next retry
        setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        //This ensures that the job will survive across device reboots
        setPersisted(true)
    }
    // Scheduling again with id 12 replaces the existing job rather than adding a second one.
    val jobInfo = builder.build()
    (getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(jobInfo)
}

/**
 * Cancels the job and clears the posted notification, so no stale notification stays visible once
 * refreshing stops.
 */
fun Context.stopOngoingNotification() {
    // 12 is the ongoing notification job id, 328 the notification id it posts
    (getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)?.cancel(12)
    NotificationManagerCompat.from(this).cancel(OngoingNotificationJobService.ONGOING_NOTIFICATION_ID)
}
