package com.cylara.news.feedback

import android.view.View
import com.cylara.news.model.Article
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.SharedPreferences

object EnjoyDialogHelper {

    /**
     * Initialize pref values
     * @param prefs Shared pref instance
     */
    fun initEnjoyingPopUpSetUp(prefs: SharedPreferences) {
        //if pref not initialized, initialize with default values.
        if (prefs.getString(
                "USER_OPINION_STATE",
                null
            ) == null
        ) {
            // set app visit count to zero and user opinion to first time default value.
            prefs.put("app_visit_count", 0)
            prefs.put("USER_OPINION_STATE", STATE_FIRST_TIME)
        }
        // A new session: the popup may show again.
        prefs.put("enjoy_app_dialog", false)
    }

    /**
     * Check if Enjoying app popup can be shown or not.
     * @param visitCount current app launch count
     * @param userOpinionStatus ans state of pop up.
     * @param manifest instance to access all manifest data
     * @return true, if popup can be shown else false, if not.
     */
    fun canShowEnjoyPopUp(
        visitCount: Int,
        userOpinionStatus: String?,
        manifest: Manifest
    ): Boolean {
        // Equality, not >=, so the popup fires only on the exact visit; a count that passes the
        // threshold without showing never matches again until reset. A null or unknown state
        // returns false.
        when (userOpinionStatus) {
            STATE_FIRST_TIME -> return visitCount == manifest.enjoyPopupFirstTimeCount
            STATE_ANSWER_NONE -> return visitCount == manifest.enjoyPopupAnsNoneCount
            STATE_RATE -> return visitCount == manifest.enjoyPopupAnsRateCount
            STATE_FEEDBACK -> return visitCount == manifest.enjoyPopupAnsFeedbackCount
            else -> {
            }
        }
        return false
    }

    /**
     * Check if its first time.
     * @param userOpinionStatus ans state of pop up.
     * @return true, if first time else false, if not.
     */
    fun isFirstTime(userOpinionStatus: String?): Boolean {
        return userOpinionStatus == STATE_FIRST_TIME
    }

    /**
     * Update the pref with default initial value ie 0
     * @param prefs Shared Pref instance
     */
    fun resetVisitCount(prefs: SharedPreferences) {
        prefs.put("app_visit_count", 0)
    }

    /**
     * Get the dismiss button visibility.
     * @param manifest manifest instance.
     * @return return view visibility.
     */
    fun getDismissButtonVisibility(manifest: Manifest): Int {
        return if (manifest.isEnjoyPopupShowDismiss) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * update current pref ans state.
     * @param prefs Shared pref instance
     * @param state pref state
     */
    fun updateUserOpinionState(
        prefs: SharedPreferences,
        state: String
    ) {
        prefs.put("USER_OPINION_STATE", state)
    }

    /**
     * get pagename indicator
     * @param pageName pagename that to be display in email
     * @param prefs Shared preference instance.
     * @return Updated page name.
     */
    fun getFormattedPageName(
        pageName: String,
        prefs: SharedPreferences
    ): String {
        // Example: state STATE_FIRST_TIME and page "home" give "(f) home"; any other state,
        // including a missing one read as "", gives "(s) home".
        return getPopupDisplayCountIndicator(
            isFirstTime(
                prefs.getString(
                    "USER_OPINION_STATE",
                    ""
                )
            )
        ) + pageName
    }

    /**
     * A null article never allows the dialog.
     */
    fun canShowFeedbackDialog(article: Article?): Boolean {
        if (article != null) {
            // article types on which the feedback dialog may be shown
            val articleType = article.type
            // Only these seven type codes qualify; any other value returns false.
            return articleType == ArticleUtils.TYPE_ARTICLE ||
                    articleType == ArticleUtils.TYPE_GALLERY_ARTICLE ||
                    articleType == ArticleUtils.TYPE_VIDEO_RELEASE ||
                    articleType == ArticleUtils.TYPE_LIVE_STREAM ||
                    articleType == ArticleUtils.TYPE_LINK_ARTICLE ||
                    articleType == ArticleUtils.TYPE_TABOOLA_ORGANIC ||
                    articleType == ArticleUtils.TYPE_NBC_LIVE_EMBED
        }
        return false
    }

    fun getPopupDisplayCountIndicator(isFirstTime: Boolean): String {
        // The trailing space separates the marker from the page name it is prefixed to.
        return if (isFirstTime) "(f) " else "(s) "
    }

    /**
     * These values are stored verbatim under "USER_OPINION_STATE", so renaming one orphans states
     * already saved on devices.
     */
    const val STATE_FIRST_TIME = "STATE_FIRST_TIME"
    const val STATE_RATE = "STATE_RATE"
    const val STATE_FEEDBACK = "STATE_FEEDBACK"
    const val STATE_ANSWER_NONE = "STATE_ANSWER_NONE"
}
