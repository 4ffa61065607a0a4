package com.cylara.news.api

import com.google.gson.JsonObject
import com.cylara.news.model.Article
import com.cylara.news.model.Category
import com.cylara.news.model.Gallery
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.NavigationResponse
import com.cylara.news.model.TaboolaArticleResponse
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.model.search.SearchResultsResponse
import com.cylara.news.model.weather.Alerts
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The content service. Apart from the manifest, every request goes to a full URL taken from the
 * manifest or from the content itself.
 */
interface NbcApiService {

    /**
     * The only call resolved against the Retrofit base URL; the manifest supplies the URLs used by
     * the other calls.
     */
    @GET("manifest")
    fun getManifest(): Call<Manifest>

    @GET
    fun getNavigationResponse(@Url url: String): Call<NavigationResponse>

    @GET
    fun getArticles(@Url url: String): Call<NavigationMenuModule>

    @GET
    fun getItemModulesFromUrl(@Url url: String): Call<NavigationMenuModule>

    @GET
    fun getBreakingNewsData(@Url url: String): Call<NavigationMenuModule>

    @GET
    fun getWeatherForecastVideo(@Url url: String): Call<NavigationMenuModule>

    @GET
    fun getArticle(@Url url: String): Call<Article>

    /**
     * The content with the given id, either an article or a section page; the caller tells them
     * apart.
     */
    @GET
    fun getJsonResponse(@Url url: String, @Query("contentId") contentId: String): Call<JsonObject>

    @GET
    fun getGallery(@Url url: String): Call<Gallery>

    @GET
    fun getArticleSearchResponseFromUrl(@Url url: String): Call<SearchResultsResponse>

    /**
     * The body is a JSON array, read into a list of categories.
     */
    @GET
    fun getCategories(@Url url: String): Call<ArrayList<Category>>

    @GET
    fun getTaboolaRecommendedArticles(@Url url: String): Call<TaboolaArticleResponse>

    /**
     * The answer for the URL it is given.
     */
    @GET
    fun getWeatherAlerts(@Url url: String): Call<Alerts>

    /**
     * Requests a sponsor's tracking pixel; only the request matters, not the body.
     */
    @GET
    fun getDartPixel(@Url url: String): Call<ResponseBody>
}
