/*
 * Reports whether fine location permission is granted and whether either the GPS or the network
 * location provider is turned on.
 */
package com.cylara.news.other

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

import androidx.core.app.ActivityCompat

object LocationHelper {
    fun hasLocationPermission(context: Context): Boolean {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
    }

    fun isLocationServicesEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        locationManager?.apply {
            var gpsEnabled = false
            var networkEnabled = false

            // Each provider is checked in its own try, so an exception from one still lets the
            // other count. A null LocationManager gives false.
            try {
                gpsEnabled = isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                networkEnabled = isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return gpsEnabled || networkEnabled
        }

        return false
    }
}
