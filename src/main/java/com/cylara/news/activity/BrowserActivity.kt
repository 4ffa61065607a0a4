/*
 * Opens one piece of content in the NbcLayout container, chosen from the intent extras. A "url"
 * extra whose title counts as web content is first resolved through the API into an Article. Any
 * other "url" is handed straight to the launcher, firing an ad-tracking pixel first when it is ad
 * data. A "navigationID" extra carries a ready Article. Refresh, toolbar taps and text-size
 * changes are forwarded to whichever NbcFragment sits in nbcLayout, and a BrowserViewModel flag
 * switches immersive full screen on and off.
 */
package com.cylara.news.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.extensions.toNonNull
import com.cylara.news.fragment.BrowserFragment
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.fragment.TermsFragment
import com.cylara.news.model.Article
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.NbcLayout
import com.cylara.news.view.TextSizeChooserView
import com.cylara.news.viewmodel.BrowserViewModel
import android.content.res.Configuration
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class BrowserActivity : NbcActivity(), TextSizeChooserView.OnTextSizeChangeListener {

    /**
     * Reacts to the view model's full-screen flag, ignoring null. On true it keeps the screen on,
     * hides the bars and action bar, and locks phones to landscape. On false it restores the saved
     * flags and action bar, and locks phones to portrait.
     */
    private val browserFullScreenObserver: Observer<Boolean?> = object : Observer<Boolean?> {
        override fun onChanged(bool: Boolean?) {
            if (bool == null) {
                return
            }
            val decorView = window.decorView
            val uiOptions = decorView.systemUiVisibility
            //Save default ui options
            if (uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != uiOptions) {
                // Flags are saved only while they lack IMMERSIVE_STICKY. Starting from 0, (0 or
                // STICKY) differs from 0, so 0 is stored. Once the full-screen flags are applied
                // the test is equal, so a repeated true emission cannot overwrite the value that
                // the false branch restores.
                defaultUiOptions = uiOptions
            }
            if (bool) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                hideActionBar()
                if (DeviceInfo.isDeviceAPhone(this@BrowserActivity)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window.decorView.systemUiVisibility = defaultUiOptions
                if (DeviceInfo.isDeviceAPhone(this@BrowserActivity)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                showActionBar()
            }
        }
    }

    /**
     * Read from the "Settings" extra in the url path only. It drives isWebContent, the toolbar
     * text and which menu items show.
     */
    private var title: String? = null

    private var nbcLayout: NbcLayout? = null
    private var textSizeChooserView: TextSizeChooserView? = null

    /**
     * Set only once launchBrowserFragmentWithModel resolves an item. Until then the share action
     * does nothing.
     */
    private var article: Article? = null
    private var defaultUiOptions = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        // Without extras there is nothing to show, so the activity closes before any layout is
        // set.
        if (extras == null) {
            finish()
            return
        }

        setContentView(R.layout.activity_browser, 0)


        showHomeButtonWithShadow()

        nbcLayout = findViewById(R.id.nbcLayout)
        // Pull-to-refresh is delegated to the fragment currently in the nbcLayout container.
        nbcLayout?.setRefreshListener(object : NbcLayout.OnRefreshListener {
            override fun onRefresh() {
                val nbcFragment: NbcFragment? = supportFragmentManager.findFragmentById(R.id.nbcLayout) as NbcFragment?
                nbcFragment?.onRefresh()
            }
        })

        if (extras.containsKey("url")) { // by URL
            val url = extras.getString("url")
            title = extras.getString("Settings")
            // For web content the url is not loaded directly: it is resolved into a module list,
            // and the early return skips the view-model and toolbar setup below.
            if (isWebContent(title)) {
                // Throws IllegalStateException if the "url" key holds no string.
                val browserUrl = checkNotNull(url)
                launchBrowserFragmentWithModel(browserUrl)
                return
            } else {
                // Ad content reports RESULT_OK to the caller and gets a close icon on a flat black
                // toolbar.
                val isDaiData: Boolean = extras.getBoolean("is_dai_data", false)
                if (isDaiData) {
                    setResult(Activity.RESULT_OK)
                    val actionBar: ActionBar? = supportActionBar
                    if (actionBar != null) {
                        actionBar.setDisplayShowHomeEnabled(true)
                        actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.screen_close_tve))
                        actionBar.elevation = 0f
                        toolbar?.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
                    }
                    // Track the ad click.
                    val adTrackingUrl: String? = extras.getString("ad_tracking_url")
                    // A missing or empty tracking url skips the pixel request. The request itself
                    // is fire-and-forget: failures are only logged, and the page launches
                    // regardless.
                    if (!adTrackingUrl.isNullOrEmpty()) {
                        ApiClient.nbcApiService.getDartPixel(adTrackingUrl)
                            .enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>,
                                ) {
                                    // Only a non-2xx response is logged. The body is never read.
                                    if (!response.isSuccessful) {
                                        NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                                }
                            })
                    }
                }
                // Reached for non-web titles, with or without ad data.
                Launcher.launchBrowserFragment(this, url)
            }
        } else if (extras.containsKey("navigationID")) { // by Content
            // This path requires an action bar and throws NullPointerException without one.
            val actionBar = supportActionBar
            if (actionBar == null) {
                throw NullPointerException()
            }
            actionBar.setIcon(null)
            // The Parcelable is cast to Article, and a missing value passes null to the launcher.
            val content = extras.getParcelable<Parcelable>("navigationID") as Article?
            Launcher.launchBrowserFragmentForContent(this, content)
        } else {
            finish()
            return
        }

        // The view model is scoped to this activity, and the observer is tied to its lifecycle.
        val browserViewModel: BrowserViewModel = ViewModelProvider(this).get(BrowserViewModel::class.java)
        browserViewModel.getShowFullScreenLiveData().observe(this, browserFullScreenObserver)

        // Tapping the toolbar scrolls the hosted fragment back to the top.
        toolbar?.setOnClickListener { onScrollToTop() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_article_detail, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val textSizeChooserItem = menu.findItem(R.id.text_size_chooser)
        val submitTipItem = menu.findItem(R.id.action_submit_tip)
        val shareItem = menu.findItem(R.id.share)
        // Runs on every menu preparation. The toolbar shows the title upper-cased in the device's
        // default locale.
        val title: String = title.toNonNull()
        val toolbar = toolbar
        if (toolbar != null) { // Let's capitalize the title
            toolbar.title = title.uppercase(Locale.getDefault())
        }
        // Share and text size are offered only for web content. The submit-tip item is always
        // hidden.
        val webContent: Boolean = isWebContent(title)
        textSizeChooserItem.isVisible = webContent
        shareItem.isVisible = webContent

        submitTipItem.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                article?.let {
                    Launcher.launchShareActivity(
                        this,
                        it.title,
                        it.title + "\n" + it.shareURL
                    )
                }
                true
            }
            R.id.text_size_chooser -> {
                // The chooser is created once, anchored to the menu item's view, and reported back
                // through onTextSizeChange. Each later selection just toggles it.
                if (textSizeChooserView == null) {
                    val textSizeChooserView = TextSizeChooserView(this)
                    this.textSizeChooserView = textSizeChooserView
                    textSizeChooserView.setAnchorView(findViewById(R.id.text_size_chooser))
                    textSizeChooserView.setOnTextSizeChangeListener(this)
                }
                textSizeChooserView?.toggle()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A chooser that is open is dismissed and shown again, so it reappears under the new
        // configuration. A closed one is left alone.
        textSizeChooserView?.let {
            if (it.isShowing) {
                it.dismiss()
                it.show()
            }
        }
    }

    private fun onScrollToTop() {
        val nbcFragment: NbcFragment? = supportFragmentManager.findFragmentById(R.id.nbcLayout) as NbcFragment?
        nbcFragment?.onScrollToTop()
    }

    override fun onTextSizeChange(newTextSize: TextSizeChooserView.TextSize) {
        // Only TermsFragment and BrowserFragment react to the new size. Any other fragment, or
        // none, is ignored.
        when (val frag: NbcFragment? = supportFragmentManager.findFragmentById(R.id.nbcLayout) as NbcFragment?) {
            is TermsFragment -> {
                frag.refreshFontSize()
            }
            is BrowserFragment -> {
                frag.refreshFontSize()
            }
        }
    }

    /**
     * False for a null or empty title, or one that matches, ignoring case, the privacy-policy or
     * general-feedback strings or the manifest's do-not-sell or CA-notice titles. If a manifest
     * link is absent, the safe call yields null, and null.equals of a non-empty title is false, so
     * that check excludes nothing.
     */
    private fun isWebContent(title: String?): Boolean {
        return !title.isNullOrEmpty() &&
                !getString(R.string.privacy_policy).equals(title, ignoreCase = true) &&
                !getString(R.string.general_feedback)
                    .equals(title, ignoreCase = true) &&
                !(ManifestUtils.getInstance().manifest.webLinks?.doNotSell?.title
                    .equals(title, ignoreCase = true)) &&
                !(ManifestUtils.getInstance().manifest.webLinks?.caNotice?.title
                    .equals(title, ignoreCase = true))
    }

    /**
     * Asynchronously fetches the module list for the url. Either the first item is launched as the
     * article, or an alert is shown in nbcLayout.
     */
    private fun launchBrowserFragmentWithModel(url: String) {
        ApiClient.nbcApiService.getItemModulesFromUrl(url)
            .enqueue(object : Callback<NavigationMenuModule?> {
                override fun onResponse(
                    call: Call<NavigationMenuModule?>,
                    response: Response<NavigationMenuModule?>
                ) {
                    val navigationMenuModule = response.body()
                    // An unsuccessful response or an empty body falls through to the
                    // web_page_error alert.
                    if (response.isSuccessful && navigationMenuModule != null) {
                        val modules = navigationMenuModule.modules
                        // Only the first item of the first module is used, and any others are
                        // ignored.
                        if (modules.isNotEmpty() && modules[0]
                                .items.isNotEmpty()
                        ) {
                                val item = modules[0].items[0]
                                article = item
                                // The item's type is overwritten as settings web content before
                                // launch, and it is kept in article so the share action can use
                                // it.
                                item.typeName = getString(R.string.type_settings_web_content)
                                Launcher.launchBrowserFragmentForContent(this@BrowserActivity, article)
                                return
                        }
                    }
                    nbcLayout?.enableAlertMessage(resources.getString(R.string.web_page_error))
                }

                override fun onFailure(call: Call<NavigationMenuModule?>, t: Throwable) {
                    // Network failures are logged and show the same alert as a bad response.
                    NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                    nbcLayout?.enableAlertMessage(resources.getString(R.string.web_page_error))
                }
            })
    }
}
