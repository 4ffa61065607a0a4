/*
 * Builds the app's Retrofit services once, on first access to ApiClient, from one shared disk
 * cache, a lenient Gson and a logging interceptor. Each service gets its own OkHttpClient from
 * createOkHttpClient, and only the NBC service also gets NbcApiInterceptor. The init block must
 * assign cache and loggingInterceptor before any client is built, since createOkHttpClient reads
 * both.
 */
package com.cylara.news.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.api.factory.VideoSmilXmlConverterFactory
import com.cylara.news.other.UrlHelper
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; because every client shares the one Cache, this cap
     * covers all services together.
     */
    private const val CACHE_SIZE = 10 * 1024 * 1024

    private val cache: Cache
    private val gson: Gson
    private val loggingInterceptor: HttpLoggingInterceptor
    val nbcApiService: NbcApiService
    val twcApiService: TwcApiService
    val weatherApiService: TwcApiService
    val videoApiService: VideoApiService
    val graceNoteApiService: GraceNoteApiService
    val cpcApiService: CpcApiService

    init {
        val cacheDir: File = NbcNews.nbcNews.cacheDir
        cache = Cache(cacheDir, CACHE_SIZE.toLong())

        // Lenient parsing accepts some malformed JSON, such as unquoted names, that a default Gson
        // rejects.
        gson = GsonBuilder()
            .setLenient()
            .create()

        loggingInterceptor = HttpLoggingInterceptor()
        // At NONE the interceptor passes traffic through unlogged; raising the level here logs
        // every service at once.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        nbcApiService = Retrofit.Builder()
            .baseUrl(UrlHelper.baseUrl)
            .client(createOkHttpClient(NbcApiInterceptor()))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(NbcApiService::class.java)

        // Uses a default Gson instance rather than the lenient one
        twcApiService = Retrofit.Builder()
            .baseUrl(NbcNews.nbcNews.getString(R.string.twc_data_url))
            .client(createOkHttpClient(null))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TwcApiService::class.java)

        // Same interface as twcApiService, but pointed at the weather base URL and parsed with the
        // lenient Gson.
        weatherApiService = Retrofit.Builder()
            .baseUrl(NbcNews.nbcNews.getString(R.string.weather_api_url))
            .client(createOkHttpClient(null))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(TwcApiService::class.java)

        // The only service parsed as SMIL XML; graceNote and cpc share this base URL but decode
        // JSON.
        videoApiService = Retrofit.Builder()
            .baseUrl(NbcNews.nbcNews.getString(R.string.video_api_url))
            .client(createOkHttpClient(null))
            .addConverterFactory(VideoSmilXmlConverterFactory.create())
            .build()
            .create(VideoApiService::class.java)

        graceNoteApiService = Retrofit.Builder()
            .baseUrl(NbcNews.nbcNews.getString(R.string.video_api_url))
            .client(createOkHttpClient(null))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(GraceNoteApiService::class.java)

        cpcApiService = Retrofit.Builder()
            .baseUrl(NbcNews.nbcNews.getString(R.string.video_api_url))
            .client(createOkHttpClient(null))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(CpcApiService::class.java)
    }

    /**
     * The given interceptor is added as an application interceptor, which OkHttp runs before its
     * cache, so query parameters it adds become part of the cache key.
     */
    private fun createOkHttpClient(interceptor: Interceptor?): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addNetworkInterceptor(loggingInterceptor)
        builder.cache(cache)
        builder.connectTimeout(10L, TimeUnit.SECONDS)
        builder.writeTimeout(10L, TimeUnit.SECONDS)
        builder.readTimeout(10L, TimeUnit.SECONDS)
        if (interceptor != null)
            builder.addInterceptor(interceptor)
        return builder.build()
    }
}
