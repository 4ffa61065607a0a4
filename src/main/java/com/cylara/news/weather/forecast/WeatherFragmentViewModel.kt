/*
 * Fetches the weather map gallery and the weather alert summary with asynchronous Retrofit calls
 * and publishes each result into its own LiveData. Each load method returns that LiveData at once,
 * before the request finishes, so callers observe it and receive the value when the callback
 * fires. On Android, Retrofit delivers callbacks on the main thread, which is why the callbacks
 * can assign `.value` directly.
 */
package com.cylara.news.weather.forecast

import androidx.lifecycle.MutableLiveData

import com.cylara.news.api.ApiClient
import com.cylara.news.model.Gallery
import com.cylara.news.model.weather.Alerts
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.UrlHelper
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.NbcViewModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WeatherFragmentViewModel : NbcViewModel() {
    /**
     * Created on first access; every call to loadMapGalleryData returns this same instance, so
     * repeated loads push new values to the same observers.
     */
    val gallery by lazy { MutableLiveData<Gallery>() }
    val alert by lazy { MutableLiveData<Alerts>() }


    /**
     * Cleared when a gallery body arrives or when the request fails; an error response or an empty
     * body leaves it unchanged.
     */
    var isFetchingMapGallery = false

    fun loadMapGalleryData(): MutableLiveData<Gallery> {

        // Only the maps URL goes through makeValidUrl; the alerts URL is passed to the service
        // unchanged.
        val mapsGalleryUrl =
            UrlHelper.makeValidUrl(ManifestUtils.getInstance().manifest.appUrls.weatherMaps)
        ApiClient.nbcApiService.getGallery(mapsGalleryUrl)
            .enqueue(object : Callback<Gallery> {
                override fun onResponse(call: Call<Gallery>, response: Response<Gallery>) {
                    response.let {
                        if (it.isSuccessful) {
                            val data = it.body()
                            // A successful response with no body posts nothing, so observers keep
                            // the previous gallery.
                            if (data != null) {
                                isFetchingMapGallery = false
                                gallery.value = data
                            }
                        } else {
                            NbcErrorResponseCaller.logError(call.request().url().toString(), it)
                        }
                    }
                }

                override fun onFailure(call: Call<Gallery>, t: Throwable) {
                    isFetchingMapGallery = false
                    NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                }
            })
        return gallery
    }

    fun getWeatherAlertSummary(): MutableLiveData<Alerts> {
        ApiClient.nbcApiService.getWeatherAlerts(ManifestUtils.getInstance().manifest.appUrls.weatherAlerts).enqueue(object : Callback<Alerts> {
            override fun onResponse(call: Call<Alerts>, response: Response<Alerts>) {
                if (response.isSuccessful) {
                    // body() can be null here, so observers may receive null even on a successful
                    // response.
                    alert.value = response.body()
                } else {
                    // An error response or a failure sets the value to null, replacing any earlier
                    // alerts.
                    alert.value = null
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
            }

            override fun onFailure(call: Call<Alerts>, t: Throwable) {
                alert.value = null
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
            }
        })

        return alert
    }
}
