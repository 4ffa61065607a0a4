/*
 * Fetches trending articles from the manifest's trending URL and wraps them in a new ItemModule
 * titled with the trending stories string. That module goes to a listener registered for the
 * article, and Global stores it under the article's contentID. Listeners live in a map keyed by
 * the article's shareURL, or by its title when shareURL is null or empty. An entry is added on
 * each request and removed when it is notified or when removeInterfaceReference runs for that
 * article. Unsuccessful responses, a missing article list and an empty one are logged through
 * NbcErrorResponseCaller with the request URL, and no listener is called in those cases.
 */
package com.cylara.news.other

import android.content.Context

import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.Section
import com.cylara.news.model.TaboolaArticleResponse
import com.cylara.news.utils.ManifestUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object TrendingHelper {

    /**
     * A new request under the same key replaces any earlier entry, because put overwrites by key.
     */
    private val recommendedArticleUpdatedListener = HashMap<String, NbcTaboolaData>()

    fun getRecommendedStories(context: Context, article: Article, listener: OnRecommendedArticleUpdated) {
        val key = getKeyForArticle(article)
        val data = NbcTaboolaData(article.contentID)
        data.onRecommendedArticleUpdated = listener

        // The article's current item module supplies the section and moduleID for the new trending
        // module.
        getRecommendedStories(context, key, Global.getInstance().getItemModulesForArticle(article), data)
    }

    private fun getRecommendedStories(context: Context, key:String, itemModule: ItemModule?, nbcTaboolaData: NbcTaboolaData) {

        recommendedArticleUpdatedListener.put(key,nbcTaboolaData)

        val manifestUtils = ManifestUtils.getInstance()
        val trendingUrl = manifestUtils.manifest.appUrls.trending
        val apiService = ApiClient.nbcApiService
        apiService.getTaboolaRecommendedArticles(trendingUrl).enqueue(object : Callback<TaboolaArticleResponse> {
            override fun onResponse(call: Call<TaboolaArticleResponse>, response: Response<TaboolaArticleResponse>) {
                if (response.isSuccessful) {
                    val articles: ArrayList<Article>? = response.body()?.articles
                    articles?.let {
                        if (it.isNotEmpty()) {
                            // The listener is notified before the module is saved in Global, so
                            // storing it there does not depend on a listener still being
                            // registered.
                            val newItemModule = createNewItemModule(itemModule)

                            newItemModule.title = context.getString(R.string.trending_stories)
                            newItemModule.items = it
                            nbcTaboolaData.recommendedModule = newItemModule
                            notifyRecommendedArticle(key)

                            val navigationMenuModule = NavigationMenuModule()
                            // The run block only yields newItemModule, so the menu holds exactly
                            // one module.
                            navigationMenuModule.modules = arrayListOf(1.run {
                                newItemModule
                            })
                            Global.getInstance().putArticles(nbcTaboolaData.id, navigationMenuModule)
                        }
                        else {
                            NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                        }
                    } ?: run {
                        NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                    }
                }
                else{
                    // When the listener is not notified here or in onFailure, its entry stays in
                    // the map until removeInterfaceReference is called.
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
            }

            override fun onFailure(call: Call<TaboolaArticleResponse>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
            }
        })
    }

    /**
     * Copies section and moduleID when a current module exists. If the section is still null, it
     * gets a new Section, so callers always see a non-null section.
     */
    fun createNewItemModule(currentItemModule: ItemModule?):ItemModule{
        val newItemModule = ItemModule()

        currentItemModule?.let {
            newItemModule.section = it.section
            newItemModule.moduleID = it.moduleID
        }

        newItemModule.section?.let {} ?: run {
            val section = Section()
            section.adUnitLevel2 = ""
            newItemModule.section = section
        }
        return newItemModule
    }

    /**
     * Looks up only by key, so it notifies whichever entry is registered under the key now, which
     * may come from a later request for the same article. An empty key does nothing and leaves any
     * entry under it in place.
     */
    fun notifyRecommendedArticle(key:String){
        if(key.isNotEmpty()){
            recommendedArticleUpdatedListener[key]?.let {
                it.onRecommendedArticleUpdated?.onRecommendedArticleUpdated(it.recommendedModule)
            }
            recommendedArticleUpdatedListener.remove(key)
        }
    }

    fun removeInterfaceReference(article: Article){
        val key = getKeyForArticle(article)
        recommendedArticleUpdatedListener.remove(key)
    }

    /**
     * id carries the article's contentID, used as the Global key. recommendedModule stays an empty
     * ItemModule until a response fills it.
     */
    class NbcTaboolaData(var id: String? = null) {
        var recommendedModule: ItemModule = ItemModule()
        var onRecommendedArticleUpdated: OnRecommendedArticleUpdated? = null

    }

    /**
     * Example: with a null or empty shareURL and title "A", the key is "A". With both missing, the
     * key is empty, which notifyRecommendedArticle skips.
     */
    private fun getKeyForArticle(article:Article):String{
        return article.shareURL?.let {
            it.takeIf { it.isNotEmpty() }
        } ?: article.title ?: ""
    }


    interface OnRecommendedArticleUpdated {
        fun onRecommendedArticleUpdated(recommendedModule: ItemModule)
    }
}
