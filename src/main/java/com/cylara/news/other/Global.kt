/*
 * Holds app-wide state in one lazily created instance and fronts the in-memory article cache.
 * Callers get the instance through getInstance, then keep categories and the current location,
 * count app visits in shared preferences, and look up articles or the item modules holding them by
 * section key, content ID or object equality. Every lookup reads InMemoryArticleCache, so results
 * reflect whatever was last stored under each key. checkPlayServices checks Google Play services
 * before the caller goes on, and may show a dialog or close the activity.
 */
package com.cylara.news.other

import android.app.Activity
import android.location.Location
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.cylara.news.R
import com.cylara.news.data.repository.InMemoryArticleCache
import com.cylara.news.model.Article
import com.cylara.news.model.Category
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.utils.StringUtils
import com.cylara.news.utils.Toast

/**
 * Singleton Class to hold objects globally throughout the app.
 */
class Global private constructor() {
    var categories: ArrayList<Category>? = null
    var currentLocation: Location? = null

    /**
     * Each call adds one to two separate counters. A missing value reads as 0, so the first call
     * stores 1 in both.
     */
    fun updateUserVisitCount() {
        SharedPreferences.getInstance().let { sharedPrefs ->
            val visitorCount = sharedPrefs.getInt("visitorCount", 0)
            sharedPrefs.put(
                "visitorCount",
                visitorCount + 1
            )
            // The enjoy popup counts visits since its last answer (EnjoyDialogHelper.resetVisitCount).
            val appVisitCount = sharedPrefs.getInt("app_visit_count", 0)
            sharedPrefs.put(
                "app_visit_count",
                appVisitCount + 1
            )
        }
    }

    fun putArticles(key: String?, modules: NavigationMenuModule?) {
        InMemoryArticleCache.putArticles(key, modules)
    }

    fun getArticles(key: String?): NavigationMenuModule? {
        return InMemoryArticleCache.getArticles(key)
    }

    fun removeArticles(key: String?) {
        InMemoryArticleCache.removeArticles(key)
    }

    /**
     * Walks the section's modules in order, skipping those with no items, and returns the first
     * article whose contentID equals articleId. It returns null when the section is not cached,
     * has no modules, or has no match.
     */
    fun getArticle(sectionKey: String?, articleId: String?): Article? {
        return getArticles(sectionKey)?.modules?.asSequence()
            ?.filterNot { it.items.isNullOrEmpty() }
            ?.flatMap { it.items.asSequence() }
            ?.firstOrNull { articleId == it.contentID }
    }

    /**
     * Never returns null: a missing section or a null module list gives an empty list. Article
     * order follows module order, and five types are dropped, not only galleries.
     */
    fun getArticlesWithoutGallery(sectionKey: String?): ArrayList<Article> {
        var articles = ArrayList<Article>()
        getArticles(sectionKey)?.modules?.let { modules ->
            articles = modules.asSequence()
                .filterNot { it.items.isNullOrEmpty() }
                .flatMap { it.items.asSequence() }
                // Skip articles whose type marks them as gallery content
                .filterNotTo(ArrayList()) {
                    it.type == ArticleUtils.TYPE_GALLERY || it.type == ArticleUtils.TYPE_FEATURE_PAGE_HEADER || it.type == ArticleUtils.TYPE_INTERACTIVE_RADAR || it.type == ArticleUtils.TYPE_CUSTOM_HTML_ARTICLE || it.type == ArticleUtils.TYPE_OLYMPIC_COUNT
                }
        }
        return articles
    }

    /**
     * Searches every cached section in the map's iteration order, skipping null entries, modules
     * with no items and sections with no modules. If the same contentID appears in modules of
     * several sections, which module comes back depends on that order.
     */
    fun getItemModulesForArticle(articleId: String?): ItemModule? {
        if (articleId == null) return null
        for (item in InMemoryArticleCache.getAll().values
            .asSequence()
            .filterNotNull()
            .filterNot { it.modules.isNullOrEmpty() }
            .flatMap { it.modules.asSequence() }
            .filterNot { it.items.isNullOrEmpty() }) {
            for (i in item.items) {
                if (i.contentID == articleId) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Same search as the overload above, but matching uses Article equality, so the result depends
     * on Article.equals rather than only on contentID.
     */
    fun getItemModulesForArticle(articleToFind: Article?): ItemModule? {
        if (articleToFind == null) return null
        for (item in InMemoryArticleCache.getAll().values
            .asSequence()
            .filterNotNull()
            .filterNot { it.modules.isNullOrEmpty() }
            .flatMap { it.modules.asSequence() }
            .filterNot { it.items.isNullOrEmpty() }) {
            for (i in item.items) {
                if (i == articleToFind) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Searches in three stages and stops at the first hit. Each stage also requires the module's
     * section to be non-null. With itemModuleId 5 and section modules "3" and "5", stage one
     * returns module "5", provided it has items and a section.
     */
    fun getItemModuleForArticle(articleToFind: Article?, sectionKey: String?): ItemModule? {
        if (articleToFind == null) return null
        if (!sectionKey.isNullOrEmpty()) {
            val navigationMenuModule = InMemoryArticleCache.getArticles(sectionKey)
            if (navigationMenuModule?.modules != null) {
                //Search in the currently selected NavigationMenu modules
                for (item in navigationMenuModule.modules.asSequence()
                    .filterNot { it.items.isNullOrEmpty() }) {
                    if (StringUtils.toInt(
                            item.moduleID) == articleToFind.itemModuleId && item.section != null
                    ) {
                        return item
                    }
                }
                // For itemModuleId -2 the section search also matches by contentID, walking
                // allArticles instead of items. Modules whose items are empty are still skipped,
                // even if allArticles is not.
                if (articleToFind.itemModuleId == -2) {
                    for (item in navigationMenuModule.modules.asSequence()
                        .filterNot { it.items.isNullOrEmpty() }) {
                        for (i in item.allArticles) {
                            if (i.contentID == articleToFind.contentID && item.section != null) {
                                return item
                            }
                        }
                    }
                }
            }
        }
        //Search in all the modules
        for (item in InMemoryArticleCache.getAll().values
            .asSequence()
            .filterNotNull()
            .filterNot { it.modules.isNullOrEmpty() }
            .flatMap { it.modules.asSequence() }
            .filterNot { it.items.isNullOrEmpty() }) {
            for (i in item.items) {
                if (i.contentID == articleToFind.contentID && item.section != null) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. A user-resolvable error shows the Play
     * services dialog; any other error shows a toast and finishes the activity. Both failure paths
     * return false.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(
                    activity,
                    result,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                ).show()
            } else {
                Toast.makeToast(activity, activity.getString(R.string.play_service_not_supported))
                activity.finish()
            }
            return false
        }
        return true
    }

    companion object {
        /**
         * Request code given to the Play services error dialog, so the activity receives that
         * dialog's result under 1000.
         */
        const val PLAY_SERVICES_RESOLUTION_REQUEST = 1000

        private var global: Global? = null

        /**
         * Creates the instance on the first call and returns that same instance on later calls.
         */
        @JvmStatic
        fun getInstance(): Global {
                if (global == null) {
                    global = Global()
                }
                return global!!
            }
    }
}
