/*
 * Serves as the base for the app's screens: it sets the locale when the context is attached, locks
 * orientation in onCreate, and installs a toolbar whenever a subclass calls one of the
 * two-argument setContentView variants. Between onResume and onPause it listens for
 * push-notification broadcasts and hands them to DeepLinkingHelper. Resolved push results come
 * back through onSuccess and open the matching screen, while failures come back through onFailure
 * and show a dialog whose retry button restarts the fetch. After state restore it sets up
 * Chartbeat and comScore again, and on every pause it saves the in-memory article cache.
 */
package com.cylara.news.activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.chartbeat.androidsdk.Tracker
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.cylara.news.BuildConfig
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.repository.InMemoryArticleCache
import com.cylara.news.deeplink.DeepLinkingHelper
import com.cylara.news.enums.PushFailureType
import com.cylara.news.gallery.GalleryDetailActivity
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.PushResult
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.other.Launcher
import com.cylara.news.other.UrlHelper
import com.cylara.news.utils.AlertUtils
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.LocaleManager
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.view.NbcToolBar
import java.util.Locale

/**
 * Base activity for NBC News application
 * Handles:
 *
 *  * Application header
 *  * Lifecycle Callbacks
 *
 */
open class NbcActivity : AppCompatActivity(), DeepLinkingHelper.Listener {

    /**
     * The content view passed to setContentView; updateContentMargin shifts its top margin to
     * clear the toolbar.
     */
    private var rootView: View? = null
    /**
     * Cached toolbar height, 0 until first read from a laid-out toolbar; showActionBar uses this
     * field directly, not the actionBarHeight getter.
     */
    internal var toolBarHeight: Int = 0
    private var toolBarStyle: Int = 0
    /**
     * True when the layout already contains R.id.toolbar; in that case updateContentMargin leaves
     * the content margins untouched.
     */
    private var toolBarSupplied: Boolean = false

    /**
     * @return NbcToolBar toolbar
     */
    var toolbar: NbcToolBar? = null
        /**
         * Only this class and subclasses may replace the toolbar instance.
         */
        protected set

    /**
     * Only registered while resumed. An intent with the ALERT extra sends the user to HomeActivity
     * with that flag; any other intent has its "push_notification_content" bundle resolved by
     * DeepLinkingHelper, which receives this activity (itself a DeepLinkingHelper.Listener).
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra(TwcNotificationActivity.ALERT)) {
                val redirectIntent = Intent(this@NbcActivity, HomeActivity::class.java)
                redirectIntent.putExtra(TwcNotificationActivity.ALERT, true)
                startActivity(redirectIntent)
            } else {
                val bundle = intent.getBundleExtra("push_notification_content")
                DeepLinkingHelper.handlePushNotification(this@NbcActivity, bundle)
            }
        }
    }

    /**
     * Built on first access, so it never captures the activity before construction finishes.
     */
    val alertUtils by lazy { AlertUtils(this) }

    /**
     * True only when a publisher configuration exists for the comscore_c2 ID, transmission is
     * secure and ID, secret and app name are all non-empty; configureComScore sets exactly these,
     * so after it runs with a non-empty app name this returns true.
     */
    private fun isComScoreStarted(): Boolean {
        val streamingAnalytics = Analytics.getConfiguration()
        val publisherConfiguration = streamingAnalytics.getPublisherConfiguration(getString(R.string.comscore_c2))
        if (publisherConfiguration != null) {
            if (streamingAnalytics.isSecureTransmission) {
                if (!publisherConfiguration.publisherId.isNullOrEmpty()
                        && !publisherConfiguration.publisherSecret.isNullOrEmpty()
                        && !publisherConfiguration.applicationName.isNullOrEmpty()) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Get the height for the action bar.
     *
     * @return int height
     */
    val actionBarHeight: Int
        get() {
            // A toolbar that has not been laid out reports height 0, so the read is repeated on
            // later calls until a real height is cached.
            if (toolBarHeight == 0 && toolbar != null) {
                toolBarHeight = toolbar!!.height
            }

            return toolBarHeight
        }

    /**
     *
     * @return Boolean: Setup Investigation dialog if either phone or mail is available
     */
    val isInvestigationContactAvailable: Boolean
        get() {
            // Returns false only when both the email (from a string resource in one app variant,
            // otherwise from the current section) and the section phone are null or empty.
            val section = NavigationManager.getInstance().section

            val email = if (NbcNews.isTelemundo())
                getString(R.string.submit_tip_mail_link)
            else
                section.emailContact

            return !(email.isNullOrEmpty() && section.phoneContact.isNullOrEmpty())

        }

    /**
     *
     * @param alertType alert source type
     */
    fun restartApplication(alertType: String?) {
        // The relaunch flag is stored before the splash screen starts; CLEAR_TOP with NEW_TASK
        // clears the activities above it, and "isOngoing" is true only when alertType equals
        // RELAUNCH_APPLICATION, so null gives false.
        SharedPreferences.getInstance().put(RELAUNCH_APPLICATION, true)
        val splashIntent = Intent(this, SplashActivity::class.java)
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        splashIntent.putExtra("isOngoing", RELAUNCH_APPLICATION == alertType)
        startActivity(splashIntent)
        finish()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The splash screen skips analytics setup here.
        if (this is SplashActivity) {
            return
        }

        // Chartbeat needs a non-empty manifest domain to build its site ID.
        if (!ManifestUtils.getInstance().manifest.domain.isNullOrEmpty() && !isChartBeatInitialized) {
            setUpChartBeatTracking()
        }

        // Registers comScore again whenever the publisher checks fail, for example after the
        // process was recreated.
        if (!isComScoreStarted()) {
            configureComScore(ManifestUtils.getInstance().manifest.comScoreAppName)
        }
    }

    /**
     * Initialize Chart beat tracking if it has not been set up yet
     */
    val isChartBeatInitialized: Boolean
        get() {
            // didInit throws IllegalStateException when the tracker is not set up, and in that
            // case tracking is set up here; the getter returns true in every case.
            try {
                Tracker.didInit()
            } catch (e: IllegalStateException) {
                setUpChartBeatTracking()
            }
            return true
        }

    fun setUpChartBeatTracking() {
        // Initialize chart beat tracker with stripped url
        val domain = ManifestUtils.getInstance().manifest.domain
        val replace = "^(www\\.|http://www\\.|https://www\\.)".toRegex()
        val strippedUrl = replace.replaceFirst(domain, "")
        Tracker.setupTracker(getString(R.string.chart_beat_account_id), strippedUrl, applicationContext)
    }

    /**
     * Configure ComScore tracking
     *
     * @param comScoreAppName Com Score App name that need to send for ComScore tracking; comScoreAppName = `ManifestUtils.getInstance().getManifest().comscore.app_name`
     */
    fun configureComScore(comScoreAppName: String) {
        // Uses secureTransmission(true) and the same comscore_c2 ID that isComScoreStarted looks
        // up, so that check passes afterwards.
        val publisherConfiguration = PublisherConfiguration.Builder()
                .publisherSecret(getString(R.string.comscore_secret_key))
                .publisherId(getString(R.string.comscore_c2))
                .applicationName(comScoreAppName)
                .secureTransmission(true)
                .build()

        // The client must be added before Analytics.start so the first session is sent with this
        // configuration.
        Analytics.getConfiguration().addClient(publisherConfiguration)

        // Start analysis
        Analytics.start(this)
    }

    override fun attachBaseContext(base: Context) {
        // The context is wrapped before super so that every resource lookup in this activity uses
        // the chosen locale.
        val context = LocaleManager.updateLocale(base)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TwcNotificationActivity keeps whatever orientation it was given.
        if (this is TwcNotificationActivity) return
        val orientation: Int
        // Phones are locked to portrait except in GalleryDetailActivity; tablets and the gallery
        // follow the sensor.
        if (DeviceInfo.isDeviceAPhone(this) && this !is GalleryDetailActivity) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

        }
        requestedOrientation = orientation
    }

    /**
     * Sets the contentView for the activity but making sure correct layout structure for toolbar attached.
     *
     * @param layoutResID  the resource ID to use as the contentView
     * @param toolBarStyle FULL_TOOLBAR only supported for now
     */
    protected fun setContentView(layoutResID: Int, toolBarStyle: Int) {
        // Inflated without a parent, so the root's layout_* attributes are not applied.
        val view = LayoutInflater.from(this).inflate(layoutResID, null)
        setContentView(view, toolBarStyle)
    }

    /**
     * Sets the view for the activity but making sure correct layout structure for toolbar attached.
     *
     * @param view         the view to use as the contentView
     * @param toolBarStyle FULL_TOOLBAR or OVERLAY_TOOLBAR currently supported
     */
    protected fun setContentView(view: View, toolBarStyle: Int) {
        // The content is set first so findViewById can look for a toolbar declared in the layout.
        super.setContentView(view)

        rootView = view
        toolbar = view.findViewById(R.id.toolbar)
        toolBarSupplied = toolbar != null

        this.toolBarStyle = toolBarStyle

        if (!toolBarSupplied) {
            // With no toolbar in the layout, an NbcToolBar is added on top of the content at full
            // width and wrap-content height; FULL_TOOLBAR content is then pushed below it by
            // updateContentMargin.
            toolbar = NbcToolBar(this)

            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            addContentView(toolbar, params)
        }

        setSupportActionBar(toolbar)
        // Posting defers ToolbarRunnable until the toolbar's message queue runs, after the current
        // layout pass has been scheduled.
        toolbar?.post(ToolbarRunnable(toolbar!!, this))
    }

    /**
     * Uses DataBinding for inflating views. Handles toolbar management like setContentView(int) above.
     *
     * @param layoutResID  the resource ID to use as the contentView
     * @param toolBarStyle currently supports FULL_TOOLBAR or OVERLAY_TOOLBAR
     */
    protected fun <T : ViewDataBinding> setContentViewBinding(layoutResID: Int, toolBarStyle: Int): T {
        // The binding root goes through the same toolbar setup as a plain view.
        val binding = DataBindingUtil.inflate<T>(layoutInflater, layoutResID, null, false)
        val view = binding.root
        setContentView(view, toolBarStyle)
        return binding
    }

    /**
     * Updates the top-margin on the content container so it doesn't fly-under the action bar.
     *
     * @param actionBarHeight the action bar height, 0 if hidden
     */
    internal fun updateContentMargin(actionBarHeight: Int) {
        if (toolBarSupplied) return

        // Only FULL_TOOLBAR moves the content; OVERLAY_TOOLBAR leaves it under the toolbar. A 168
        // px toolbar gives a 168 px top margin, and a hidden toolbar gives 0.
        if (toolBarStyle == FULL_TOOLBAR && rootView != null) {
            val params = rootView!!.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, actionBarHeight, 0, 0)
            params.marginStart = 0
            params.marginEnd = 0
            rootView!!.requestLayout()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {

            val fm = supportFragmentManager
            // Fragment back stack entries are left for the superclass to pop.
            if (fm.backStackEntryCount > 0) {
                return super.onOptionsItemSelected(item)
            }

            val upIntent = NavUtils.getParentActivityIntent(this)
            // When this activity is the root of its task and a parent is declared, the parent
            // stack is rebuilt so Up doesn't leave the app; otherwise the activity just finishes.
            if (isTaskRoot && upIntent != null) {
                // build tasks on back stack
                val stackBuilder = TaskStackBuilder.create(this)
                stackBuilder.addNextIntentWithParentStack(upIntent)
                stackBuilder.startActivities()
            } else {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setEmptyTitle() {
        // Does nothing until setSupportActionBar has run.
        val ab = supportActionBar ?: return
        ab.title = ""
        toolbar?.clearTitle()
    }

    fun setTitleTextColor(color: Int) {
        supportActionBar ?: return
        toolbar?.setTitleTextColor(color)
    }

    /**
     * Make visible like NavBar
     */
    fun showActionBar() {
        // The toolbar height is read from the cached field, so it is 0 if actionBarHeight was
        // never read.
        if (toolBarStyle == FULL_TOOLBAR) {
            updateContentMargin(toolBarHeight)
        }
        toolbar?.visibility = View.VISIBLE
    }

    /**
     * Make invisible like NavBar
     */
    fun hideActionBar() {
        if (toolBarStyle == FULL_TOOLBAR) {
            updateContentMargin(0)
        }
        toolbar?.visibility = View.GONE

    }

    fun showHomeButton() {
        val ab = supportActionBar ?: return
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)


    }

    fun showHomeButtonWithShadow() {
        val ab = supportActionBar ?: return
        ab.setDisplayHomeAsUpEnabled(true)
        toolbar?.setBackgroundColor(Color.WHITE)
        // 4 is converted to pixels by DeviceInfo before being used as the elevation.
        toolbar?.elevation = DeviceInfo.getValuesInPixel(4).toFloat()

    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().onActivityResume(this)
        val filter = IntentFilter("com.nbcuni.telemundostation.chicago.PUSH_NOTIFICATION_RECEIVER")
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(messageReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        AnalyticsManager.getInstance().onActivityPause()

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            unregisterReceiver(messageReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver is not registered
        }

        // Persist the memory cache into SharedPreferences.
        SharedPreferences.getInstance().putArticleCache(InMemoryArticleCache.getAll())
    }

    override fun onSuccess(pushResult: PushResult) {
        // Each push result type opens its own screen; unlisted types fall back to HomeActivity
        // with CLEAR_TOP, the same as NAVIGATION_ITEM.
        when (pushResult.resultType) {
            PushResult.Type.ARTICLE -> {
                val baseArticle = pushResult.article
                val contentId = baseArticle.contentID
                val tag = getString(R.string.push_notification_content)
                // The final flag is true only when the article type equals TYPE_GALLERY.
                Launcher.launchDetailActivity(this, contentId, tag, baseArticle.type,
                        baseArticle.type == ArticleUtils.TYPE_GALLERY)
            }
            PushResult.Type.SUB_SECTION_URL, PushResult.Type.SECTION_URL -> {
                val menu = NavigationMenu()
                menu.typeName = "section"
                menu.title = ""
                val baseUrl = ManifestUtils.getInstance().manifest.appBaseUrls.section
                // The push URL is added as parameters to the manifest's section base URL, and the
                // result becomes the feature screen's location.
                menu.location = UrlHelper.addParams(baseUrl, pushResult.url)
                Launcher.launchFeatureActivity(this, menu)
            }
            PushResult.Type.EXTERNAL_URL, PushResult.Type.IN_APP_URL -> Launcher.launchBrowserActivity(this,
                    pushResult.url)
            PushResult.Type.TVE_URL -> {
                val tveManifest = ManifestUtils.getInstance().manifest.tve

                // If live TV is disabled in the manifest, a TVE push opens nothing.
                if (tveManifest.isTVLiveEnable) {
                    val liveTVIntent = Intent(this, HomeActivity::class.java)
                    liveTVIntent.putExtra("TVE_WATCH_LIVE_TV_NOW", true)
                    startActivity(liveTVIntent)
                }
            }
            PushResult.Type.WEATHER_HOME -> {
                val weatherIntent = Intent(this, HomeActivity::class.java).apply {
                    // Both weather routes set GO_TO_WEATHER and differ only in the second extra,
                    // which tells HomeActivity whether the request came from a push or from inside
                    // the app.
                    putExtra("GO_TO_WEATHER", true)
                    putExtra("WEATHER_HOME_PUSH", true)
                }
                startActivity(weatherIntent)
            }
            PushResult.Type.INAPP_WEATHER -> {
                val weatherIntent = Intent(this, HomeActivity::class.java).apply {
                    putExtra("GO_TO_WEATHER", true)
                    putExtra("WEATHER_HOME_IN_APP", true)
                }
                startActivity(weatherIntent)
            }
            PushResult.Type.NAVIGATION_ITEM -> {
                val homeIntent = HomeActivity.getIntent(this, null, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(homeIntent)
            }
            else -> {
                val homeIntent = HomeActivity.getIntent(this, null, Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(homeIntent)
            }
        }
    }

    override fun onFailure(type: PushFailureType, contentId: String?) {
        // No dialog is shown on an activity that is already finishing.
        if (!isFinishing) {
            showErrorDialog(type, contentId)
        }
    }

    /**
     * Shows an error dialog to handle failure to load push notification
     *
     * @param type      The type of alert
     * @param contentId Unique identifier for the article
     * @return The dialog or `null` if not shown
     */
    fun showErrorDialog(type: PushFailureType, contentId: String?): AlertDialog? {
        // NETWORK_ERROR gives Retry and Dismiss; MALFORMED_URL and ARTICLE_NOT_AVAILABLE log an
        // analytics action and give OK; any other type returns null without showing anything.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        val dialog: AlertDialog?
        when (type) {
            PushFailureType.NETWORK_ERROR -> {
                builder.setTitle(getString(R.string.ua_alert_network_error_title))
                builder.setMessage(getString(R.string.ua_alert_network_error_message))
                builder.setPositiveButton(R.string.retry,
                        RetryClickListener(this, contentId))
                builder.setNegativeButton(R.string.dismiss, DismissClickListener)
            }
            PushFailureType.MALFORMED_URL, PushFailureType.ARTICLE_NOT_AVAILABLE -> {
                val analyticsManager = AnalyticsManager.getInstance()
                analyticsManager.trackAction("click alert to homepage error",
                        "news alert")
                builder.setTitle(getString(R.string.ua_alert_no_article_title))
                builder.setMessage(getString(R.string.ua_alert_no_article_message))
                builder.setPositiveButton(R.string.ok_text, OkClickListener)
            }
            else -> return null
        }

        // Checked again because callers may invoke this method directly, not only through
        // onFailure.
        if (!isFinishing) {
            val color = ContextCompat.getColor(this, R.color.blue)

            dialog = builder.show()
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)

            return dialog
        }
        return null
    }

    /**
     * Forces the app locale on API levels 23 to 25
     *
     * @param overrideConfiguration Override Configuration
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Applies to API levels 23 through 25 inclusive; other levels pass the configuration
        // through unchanged, and a null configuration is left as null.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT && Build.VERSION_CODES.N_MR1 >= Build.VERSION.SDK_INT) {
            // The Spanish (es-US) locale is chosen when the application ID contains the substring
            // tested here, otherwise en-US.
            val isSpanish = BuildConfig.APPLICATION_ID.contains("telemundo")

            val locale = if (isSpanish) Locale("es", "US") else Locale("en", "US")

            overrideConfiguration?.setLocale(locale)
        }

        super.applyOverrideConfiguration(overrideConfiguration)
    }

    companion object {

        /**
         * Passed as toolBarStyle to setContentView and setContentViewBinding.
         */
        const val FULL_TOOLBAR = 0 // default if not specified
        const val OVERLAY_TOOLBAR = 1 // overlays content

        /**
         * Used both as the SharedPreferences key set by restartApplication and as the alert type
         * that makes "isOngoing" true.
         */
        const val RELAUNCH_APPLICATION = "RELAUNCH_APPLICATION"
    }

}
