package com.cylara.news.api

import com.cylara.news.model.tve.cta.CtaMetaData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Metadata the live-TV service links to from a program.
 */
interface CpcApiService {

    /**
     * The call to action a program links to, by its full URL.
     */
    @GET
    fun getCtaMetaData(@Url url: String): Call<CtaMetaData>
}
