/*
 * Stand-in for the device's Google Play services and Firebase answers (device services that Robolectric lacks).
 * The real Play services libraries stay on the classpath; these Robolectric shadows give the answer a
 * device with current Play services gives. Registered through src/test/resources/robolectric.properties,
 * so the start (LaunchApp) and every test get them.
 */
package com.cylara.news.host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.security.ProviderInstaller
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The security provider is current: the listener hears "installed", asynchronously as on a device. */
@Implements(ProviderInstaller::class)
class ShadowProviderInstaller {
    companion object {
        @JvmStatic
        @Implementation
        fun installIfNeededAsync(context: Context, listener: ProviderInstaller.ProviderInstallListener) {
            Handler(Looper.getMainLooper()).post { listener.onProviderInstalled() }
        }

        /**
         * Installs no security provider, unlike Play services, which inserts its own provider
         * first.
         */
        @JvmStatic
        @Implementation
        fun installIfNeeded(context: Context) {
        }
    }
}

/** Play services are present and up to date. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}

/**
 * The device's location fix: the fixed point of [DeviceLocation], or none. Requested updates get that
 * fix, sent to the app's PendingIntent with the location result as the fused provider adds it, a
 * moment after the request, as a device's first fix comes.
 */
@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {
    /** As on a device, an app without location permission gets no fix but a SecurityException. */
    @Implementation
    fun getLastLocation(): Task<Location?> =
        if (RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            /**
             * Only the coarse permission counts here, so fine alone fails, though Play services
             * accepts either.
             */
            Tasks.forResult(DeviceLocation.location())
        else Tasks.forException(SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"))

    /**
     * The request is ignored and at most one fix is sent, while Play services keeps sending fixes
     * at the requested interval.
     */
    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callbackIntent: PendingIntent): Task<Void?> {
        DeviceLocation.location()?.let { fix ->
            Handler(Looper.getMainLooper()).postDelayed({
                callbackIntent.send(RuntimeEnvironment.getApplication(), 0,
                    Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix))))
            }, 1000)
        }
        return Tasks.forResult(null)
    }
}

/** The device's location settings meet every request. */
@Implements(SettingsClient::class)
class ShadowSettingsClient {
    @Implementation
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        Tasks.forResult(LocationSettingsResponse().apply {
            setResult(LocationSettingsResult(Status.RESULT_SUCCESS, LocationSettingsStates(true, true, false, true, true, false)))
        })
}

object DeviceLocation {
    /** "LAT,LON", or null for a device that has no fix. */
    @JvmStatic
    var latLon: String? = null

    fun location(): Location? {
        val parts = latLon?.split(",") ?: return null
        return Location("fused").apply {
            latitude = parts[0].trim().toDouble()
            longitude = parts[1].trim().toDouble()
            time = System.currentTimeMillis()
        }
    }
}

/**
 * The device's Firebase instance id and push token (FCM registration is a device service). The
 * instance is made without the Firebase app a device's google-services setup would give; only its
 * token call is answered, with this device's fixed token.
 */
@Implements(FirebaseInstanceId::class)
class ShadowFirebaseInstanceId {
    @Implementation
    fun getInstanceId(): Task<InstanceIdResult> = Tasks.forResult(object : InstanceIdResult {
        override fun getId() = DEVICE_ID
        override fun getToken() = DEVICE_TOKEN
    })

    companion object {
        const val DEVICE_ID = "device-instance-id"
        const val DEVICE_TOKEN = "device-fcm-token"
        private var instance: FirebaseInstanceId? = null

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseInstanceId = instance ?: run {
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            (unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, FirebaseInstanceId::class.java) as FirebaseInstanceId)
                .also {
                    // made without a constructor, so its shadow is attached here
                    FirebaseInstanceId::class.java.getDeclaredField("__robo_data__").apply { isAccessible = true }
                        .set(it, ShadowFirebaseInstanceId())
                    instance = it
                }
        }
    }
}
