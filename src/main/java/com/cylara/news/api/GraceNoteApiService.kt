package com.cylara.news.api

import com.cylara.news.model.tve.TvSchedule
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * The TV listings service.
 */
interface GraceNoteApiService {

    /**
     * The station's airings in a time window, in the order they air.
     */
    @GET
    fun getTvSchedules(@Url url: String): Call<Array<TvSchedule>?>
}
