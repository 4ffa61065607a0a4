package com.cylara.news.other

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.BrowserActivity
import com.cylara.news.activity.ManageLocationActivity
import com.cylara.news.activity.NbcActivity
import com.cylara.news.activity.SubmitMediaActivity
import com.cylara.news.fragment.ArticleFragment
import com.cylara.news.fragment.BrowserFragment
import com.cylara.news.fragment.ContactUsFragment
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.fragment.SubmitMediaFragment
import com.cylara.news.fragment.TermsFragment
import com.cylara.news.fragment.TrafficFragment
import com.cylara.news.gallery.GalleryDetailActivity
import com.cylara.news.model.Article
import com.cylara.news.model.Gallery
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenu
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.newnav.section.SectionActivity
import com.cylara.news.newnav.section.featurev2.FeatureV2Fragment
import com.cylara.news.newnav.section.investigation.InvestigationsFragment
import com.cylara.news.newnav.section.subsection.SubsectionFragment
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.newnav.section.topstories.TopStoriesFragment
import com.cylara.news.tve.TveFragment
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.Log
import com.cylara.news.weather.forecast.WeatherFragment

/**
 * Opens the app's screens, the right fragment for a section or an article, and the outside apps
 * (browser, mail, dialer, store, share sheet).
 */
object Launcher {

    /**
     * Opens an article cached under sectionKey; galleries open in the gallery screen.
     */
    fun launchDetailActivity(activity: NbcActivity?, contentId: String?, sectionKey: String?, type: Int, isGallery: Boolean) {
        activity ?: return
        val intent = if (isGallery || type == ArticleUtils.TYPE_GALLERY) {
            Intent(activity, GalleryDetailActivity::class.java).apply {
                putExtra(GalleryDetailActivity.EXTRA_ARTICLE_ID, contentId)
                putExtra(GalleryDetailActivity.EXTRA_SECTION_KEY, sectionKey)
            }
        } else {
            Intent(activity, ArticleDetailActivity::class.java).apply {
                putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, contentId)
                putExtra(ArticleDetailActivity.EXTRA_SECTION_KEY, sectionKey)
            }
        }
        activity.startActivity(intent)
    }

    /**
     * Opens a tapped feed article. The article pager pages through the other articles cached
     * under sectionKey; galleries, weather and the submit form have their own screens.
     */
    fun launchDetailActivityForArticle(activity: NbcActivity?, sectionKey: String?, article: Article) {
        activity ?: return
        when (article.type) {
            ArticleUtils.TYPE_INTERACTIVE_RADAR, ArticleUtils.TYPE_WEATHER_FORECAST -> launchWeatherFromTopStories(activity)
            ArticleUtils.TYPE_SUBMIT_MEDIA -> activity.startActivity(SubmitMediaActivity.getIntent(activity))
            ArticleUtils.TYPE_LIVE_TV -> launchLiveTv(activity)
            else -> launchDetailActivity(activity, article.contentID, sectionKey, article.type,
                    article.type == ArticleUtils.TYPE_GALLERY)
        }
    }

    /**
     * Opens one article on its own, without the rest of its section (sponsored content).
     */
    fun launchStandaloneActivity(activity: NbcActivity?, article: Article?, sectionKey: String?) {
        if (activity == null || article == null) {
            return
        }
        val intent = if (article.type == ArticleUtils.TYPE_GALLERY) {
            Intent(activity, GalleryDetailActivity::class.java).apply {
                putExtra(GalleryDetailActivity.EXTRA_ARTICLE_ID, article.contentID)
                putExtra(GalleryDetailActivity.EXTRA_SECTION_KEY, sectionKey)
                putExtra(GalleryDetailActivity.EXTRA_SPONSORED_ARTICLE, article)
            }
        } else {
            Intent(activity, ArticleDetailActivity::class.java).apply {
                putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, article.contentID)
                putExtra(ArticleDetailActivity.EXTRA_SECTION_KEY, sectionKey)
                putExtra(ArticleDetailActivity.EXTRA_SPONSORED_ARTICLE, article)
            }
        }
        activity.startActivity(intent)
    }

    fun launchFeatureActivity(activity: NbcActivity?, menu: NavigationMenu) {
        activity ?: return
        activity.startActivity(SectionActivity.getIntent(activity, menu))
    }

    /**
     * Opens a feed module ("see more") as a section of its own.
     */
    fun launchStandAloneSection(activity: NbcActivity?, itemModule: ItemModule?) {
        if (activity == null || itemModule == null) {
            return
        }
        var location = itemModule.location
        if (location.isNullOrEmpty()) {
            val path = itemModule.section?.path
            if (path.isNullOrEmpty()) {
                return
            }
            location = UrlHelper.addParams(ManifestUtils.getInstance().manifest.appBaseUrls.section, path)
        }
        val menu = NavigationMenu()
        menu.navigationID = itemModule.moduleID
        menu.title = itemModule.title
        menu.location = location
        menu.type = ArticleUtils.TYPE_SECTION
        launchFeatureActivity(activity, menu)
    }

    /**
     * The fragment that shows a section, chosen by its type.
     */
    fun getFragment(section: NavigationMenu?): NbcFragment {
        if (section == null) {
            return TopStoriesFragment.newInstance(NavigationManager.getInstance().section)
        }
        return when (section.type) {
            ArticleUtils.TYPE_HOME -> TopStoriesFragment.newInstance(section)
            ArticleUtils.TYPE_FEATURE, ArticleUtils.TYPE_FEATURE_PAGE_2_0 -> FeatureV2Fragment.newInstance(section)
            ArticleUtils.TYPE_INVESTIGATION_HOME -> InvestigationsFragment.newInstance(section)
            ArticleUtils.TYPE_CONTACT_US -> ContactUsFragment.newInstance(section)
            ArticleUtils.TYPE_TRAFFIC -> TrafficFragment.newInstance(section.location)
            ArticleUtils.TYPE_LINK -> BrowserFragment.newInstance(section.location)
            ArticleUtils.TYPE_WEATHER_FORECAST -> WeatherFragment.newInstance()
            ArticleUtils.TYPE_LIVE_TV -> TveFragment.newInstance()
            ArticleUtils.TYPE_SUBMIT_MEDIA -> SubmitMediaFragment.newInstance()
            else -> SubsectionFragment.newInstance(section)
        }
    }

    /**
     * The page of the article pager that shows an article, chosen by its type.
     */
    fun getFragment(article: Article): NbcFragment {
        return when (article.type) {
            ArticleUtils.TYPE_LINK, ArticleUtils.TYPE_LINK_ARTICLE, ArticleUtils.TYPE_FB_CONTENT,
            ArticleUtils.TYPE_SETTINGS_WEB_CONTENT -> BrowserFragment.newInstance(article)
            ArticleUtils.TYPE_FEATURE, ArticleUtils.TYPE_FEATURE_PAGE_2_0 -> FeatureV2Fragment.newInstance(article)
            ArticleUtils.TYPE_SECTION, ArticleUtils.TYPE_SUB_SECTION,
            ArticleUtils.TYPE_INVESTIGATION_SERIES -> SubsectionFragment.newInstance(article)
            else -> ArticleFragment.newInstance(article)
        }
    }

    fun launchBrowserActivity(activity: Activity?, url: String?) {
        if (activity == null || url.isNullOrEmpty()) {
            return
        }
        val intent = Intent(activity, BrowserActivity::class.java)
        intent.putExtra(EXTRA_URL, url)
        activity.startActivity(intent)
    }

    /**
     * Opens a page with a fixed toolbar title; titles other than the legal pages make the browser
     * load the page as web content.
     */
    fun launchBrowserActivityWithTitle(activity: Activity?, url: String?, title: String?) {
        if (activity == null || url.isNullOrEmpty()) {
            return
        }
        val intent = Intent(activity, BrowserActivity::class.java)
        intent.putExtra(EXTRA_URL, url)
        intent.putExtra(EXTRA_TITLE, title)
        activity.startActivity(intent)
    }

    /**
     * Opens a live-stream ad's page; the browser fires the tracking URL and reports back to the
     * live TV screen.
     */
    fun launchBrowserActivityForDAI(fragment: Fragment, adUrl: String?, adTrackingUrl: String?) {
        val context = fragment.context
        if (context == null || adUrl.isNullOrEmpty()) {
            return
        }
        val intent = Intent(context, BrowserActivity::class.java)
        intent.putExtra(EXTRA_URL, adUrl)
        intent.putExtra(EXTRA_IS_DAI_DATA, true)
        intent.putExtra(EXTRA_AD_TRACKING_URL, adTrackingUrl)
        // A dialog shown by the live TV screen hands the result to that screen.
        val host = fragment.parentFragment ?: fragment
        host.startActivityForResult(intent, TveFragment.DAI_AD_REQUEST)
    }

    fun launchBrowserFragment(activity: NbcActivity, url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        activity.supportFragmentManager.beginTransaction()
                .replace(R.id.nbcLayout, BrowserFragment.newInstance(url))
                .commitAllowingStateLoss()
    }

    /**
     * Shows an article's web content: settings pages (legal texts) in the text page, anything else
     * in the browser page.
     */
    fun launchBrowserFragmentForContent(activity: NbcActivity, article: Article?) {
        article ?: return
        val fragment: NbcFragment = if (activity.getString(R.string.type_settings_web_content)
                        .equals(article.typeName, ignoreCase = true)) {
            TermsFragment.newInstance(article)
        } else {
            BrowserFragment.newInstance(article)
        }
        activity.supportFragmentManager.beginTransaction()
                .replace(R.id.nbcLayout, fragment)
                .commitAllowingStateLoss()
    }

    fun launchShareActivity(activity: Activity?, subject: String?, body: String?) {
        activity ?: return
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        startOutside(activity, Intent.createChooser(intent, null))
    }

    fun launchMailActivity(activity: Activity?, email: String?, subject: String?) {
        launchMailActivityWithBody(activity, email, subject, null)
    }

    fun launchMailActivityWithBody(activity: Activity?, email: String?, subject: String?, body: String?) {
        activity ?: return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        if (!email.isNullOrEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body)
        }
        startOutside(activity, intent)
    }

    /**
     * Opens a mailto: link (address, subject and body as the link gives them) in a mail app.
     */
    fun openEmail(url: String, activity: Activity?) {
        activity ?: return
        startOutside(activity, Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
    }

    fun launchCallActivity(activity: Activity?, phoneNumber: String?) {
        if (activity == null || phoneNumber.isNullOrEmpty()) {
            return
        }
        startOutside(activity, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    /**
     * Opens the store page of the app: the manifest's store link, else the store app's own link.
     */
    fun launchPlayStoreLink(activity: Activity?) {
        activity ?: return
        val storeUrl = ManifestUtils.getInstance().manifest?.updateScreen?.playStoreURL
        val uri = if (!storeUrl.isNullOrEmpty()) Uri.parse(storeUrl) else Uri.parse("market://details?id=" + activity.packageName)
        startOutside(activity, Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Opens the system notification settings of this app.
     */
    fun launchSettingsScreen(activity: Activity?) {
        activity ?: return
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        }
        startOutside(activity, intent)
    }

    /**
     * Opens the live TV tab, handing over the live-stream article the bar or feed row selected.
     */
    fun launchLiveTv(activity: NbcActivity?) {
        activity ?: return
        if (!ManifestUtils.getInstance().isWatchLiveTvEnabled) {
            return
        }
        val intent = Intent(activity, HomeActivity::class.java)
        intent.putExtra("TVE_WATCH_LIVE_TV_NOW", true)
        val liveStreamArticle = ViewModelProvider(activity).get(LiveStreamingVideoViewModel::class.java).liveStreamArticle
        if (liveStreamArticle != null) {
            intent.putExtra("LCB_ARTICLE", liveStreamArticle)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
    }

    /**
     * Opens the weather tab of the home screen.
     */
    fun launchWeatherFromTopStories(activity: NbcActivity?) {
        activity ?: return
        val intent = Intent(activity, HomeActivity::class.java)
        intent.putExtra("GO_TO_WEATHER", true)
        intent.putExtra("WEATHER_HOME_IN_APP", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
    }

    /**
     * Opens the saved-locations screen.
     *
     * @param autoLaunchLocationList true to close that screen again once a location is picked
     */
    fun launchLocationActivity(activity: NbcActivity?, autoLaunchLocationList: Boolean) {
        activity ?: return
        val intent = Intent(activity, ManageLocationActivity::class.java)
        intent.putExtra(ManageLocationActivity.ARGS_IS_AUTO_CLOSE, autoLaunchLocationList)
        activity.startActivity(intent)
    }

    /**
     * Opens the weather maps gallery at the tapped map.
     */
    fun launchMapGalleryActivity(activity: NbcActivity?, position: Int, gallery: Gallery?) {
        if (activity == null || gallery == null) {
            return
        }
        val intent = Intent(activity, GalleryDetailActivity::class.java)
        intent.putExtra(GalleryDetailActivity.EXTRA_MAP_GALLERY, gallery)
        intent.putExtra(GalleryDetailActivity.EXTRA_POSITION, position)
        activity.startActivity(intent)
    }

    private fun startOutside(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(LOG_TAG, "No app for ${intent.action} ${intent.data}")
        }
    }

    private val LOG_TAG = Launcher::class.java.simpleName
    private const val EXTRA_URL = "url"
    private const val EXTRA_TITLE = "Settings"
    private const val EXTRA_IS_DAI_DATA = "is_dai_data"
    private const val EXTRA_AD_TRACKING_URL = "ad_tracking_url"
}
