/*
 * Fetches TV schedules from a URL and reports loading, success or error through one shared
 * LiveData. Each call starts with a loading state, sends the request asynchronously, and sets the
 * result when Retrofit calls back.
 */
package com.cylara.news.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cylara.news.api.ApiClient
import com.cylara.news.api.GraceNoteApiService
import com.cylara.news.data.Resource
import com.cylara.news.model.tve.TvSchedule
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object LiveTvRepository {
    private val graceNoteApiService: GraceNoteApiService = ApiClient.graceNoteApiService
    /**
     * Every call returns this same instance, so the last response to arrive sets its value.
     */
    private val tvSchedules = MutableLiveData<Resource<Array<TvSchedule>>>()

    fun getTvSchedules(url: String): LiveData<Resource<Array<TvSchedule>>> {

        tvSchedules.value = Resource.loading(null)

        graceNoteApiService.getTvSchedules(url).enqueue(object : Callback<Array<TvSchedule>?> {
            override fun onResponse(call: Call<Array<TvSchedule>?>, response: Response<Array<TvSchedule>?>) {
                // Any HTTP response reaches this method, including non-2xx ones, and body() may
                // then be null.
                tvSchedules.value = Resource.success(response.body())
            }

            override fun onFailure(call: Call<Array<TvSchedule>?>, t: Throwable) {
                tvSchedules.value = Resource.error(t, null)
            }
        })

        return tvSchedules
    }
}
