/*
 * Fetches the device's advertising ID on a background thread and hands it, or null, to a callback.
 * doInBackground checks that Play services are available before querying the ID client, and
 * onPostExecute passes the result to the function given at construction, on the main thread.
 */
package com.cylara.news

import android.content.Context
import android.os.AsyncTask

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import java.io.IOException
import java.lang.ref.WeakReference

class GoogleAdIdTask(ctx: Context, private val function: (String?) -> Unit) : AsyncTask<Void, Void, String>() {
    /**
     * Held weakly so a pending task does not keep the Context alive; if it has been collected
     * before the background work runs, the result is null.
     */
    private val weakRef: WeakReference<Context>

    init {
        weakRef = WeakReference(ctx)
    }

    override fun doInBackground(vararg params: Void): String? {
        val ctx = weakRef.get()
        ctx?.let { context ->
            try {
                val googleAPI = GoogleApiAvailability.getInstance()
                val result = googleAPI.isGooglePlayServicesAvailable(context)
                // Any status other than SUCCESS skips the lookup and falls through to null.
                if (result == ConnectionResult.SUCCESS) {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    return adInfo?.id
                }
            } catch (e: IllegalStateException) {
                // Each caught failure is only logged, and the method then returns null, so the
                // callback still receives a value.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            }
        }
        return null
    }

    override fun onPostExecute(advertId: String?) {
        function.invoke(advertId)
    }

}
