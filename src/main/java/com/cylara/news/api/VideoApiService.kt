package com.cylara.news.api

import com.cylara.news.model.Video
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The video service: a video's playable streams as a SMIL document, read by
 * VideoSmilXmlConverterFactory.
 */
interface VideoApiService {

    /**
     * Retrofit percent-encodes extId, so it stays one path segment. The query asks for a SMIL
     * document.
     */
    @GET("{extId}?manifest=m3u&formats=m3u,mpeg4,webm,ogg&format=SMIL&embedded=true&tracking=true")
    fun getVideo(@Path("extId") extId: String): Call<Video>
}
