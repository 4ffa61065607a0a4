/*
 * Shows a horizontally paged set of articles taken from the launching intent, a shared in-memory
 * store or a single network fetch, and keeps the toolbar, options menu, analytics, interstitial
 * ads and an optional tablet playlist in step with the selected page. Control flows from
 * loadArticles to setAdapter, which builds the pager and then drives onPageSelected for the first
 * page. Every later page change, whether swiped or picked from the playlist through
 * setCurrentItem, passes through onPageSelected. The state shared between these steps is
 * articleList, the position fields, the ad counter and the full-screen flags.
 */
package com.cylara.news.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout

import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.chartbeat.androidsdk.Tracker
import com.google.android.gms.ads.AdSize
import com.google.android.material.appbar.AppBarLayout
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.adapter.ArticleViewPagerAdapter
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.ArticleDetailLayoutBinding
import com.cylara.news.extensions.toNonNull
import com.cylara.news.fragment.ArticleFragment
import com.cylara.news.fragment.ArticlePlayListFragment
import com.cylara.news.fragment.BrowserFragment
import com.cylara.news.fragment.NbcDialogFragment
import com.cylara.news.gallery.GalleryDetailActivity
import com.cylara.news.model.Article
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.other.Global
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.AdUtils
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcLayout
import com.cylara.news.view.NbcVideoLayout
import com.cylara.news.view.TextSizeChooserView
import com.cylara.news.viewmodel.BrowserViewModel

import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.max

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ArticleDetailActivity : NbcActivity(), TextSizeChooserView.OnTextSizeChangeListener,
    NbcVideoLayout.OnVideoModeChangeListener, View.OnClickListener, NbcDialogFragment.OnDialogResultListener,
    ViewPager.OnPageChangeListener {
    /**
     * Assigned first in onCreate; later members assume it is set.
     */
    lateinit var binding: ArticleDetailLayoutBinding
    /**
     * Read from the intent on each load and passed to the tracker as the push referrer when
     * non-empty.
     */
    private var pushId: String? = null
    var sectionKey: String? = null
    private var articleId: String? = null
    private var articleList = ArrayList<Article>()
    /**
     * Index the pager was opened at; onPageSelected sets it to -1 after the first real page
     * change, so every later selection counts as a change.
     */
    private var currentPosition = -1
    /**
     * Last page reported to the tracker; stays -1 until setAdapter runs, so onResume does not
     * track before the list exists.
     */
    private var articlePosition = -1
    private var playListFragment: ArticlePlayListFragment? = null
    /**
     * Set when the article is fetched remotely, so the synchronous setAdapter call at the end of
     * loadArticles is skipped and the network callback sets the adapter instead.
     */
    private var isArticleAsLink = false
    /**
     * Raised only while setCurrentItem moves the pager, so onPageSelected neither counts the ad
     * twice nor logs a swipe.
     */
    private var isPlayListSelected = false
    /**
     * Dropped on every page change so the next tap on the menu item builds a new chooser.
     */
    private var textSizeChooserView: TextSizeChooserView? = null
    private var viewPagerAdapter: ArticleViewPagerAdapter? = null
    /**
     * Counts page selections since the last interstitial; compared with the configured
     * interstitial position in playAd.
     */
    private var adCount = 0
    private var nbcAdView: NBCAdView? = null
    private var displayAdLayout: RelativeLayout? = null
    private lateinit var submitTipPopupWindow: PopupWindow
    var isAdVisible = false
    private var isFullScreen = false
    /**
     * Window system UI flags from before immersive mode, restored when full screen ends.
     */
    private var defaultUiOptions = 0
    /**
     * View id handed to the tracker on pause; replaced by the article's share-URL path once
     * tracking runs.
     */
    private var chartBeatViewId = "Article_Paused"
    /**
     * Whether the toolbar was fully expanded when a phone last turned to landscape; decides if it
     * is restored in portrait.
     */
    private var isToolBarVisibleInPortrait = true
    private val global = Global.getInstance()
    /**
     * Position of the requested article in articleList, clamped to 0, so an id missing from the
     * list opens the first page (indexOfFirst gives -1, max turns it into 0).
     */
    private val currentArticleIndex: Int
        get() {
            val index = articleList.indexOfFirst { it.contentID == articleId }
            return max(0, index)
        }
    /**
     * The playlist container is nullable in the binding, so this is false both when it is absent
     * and when it is hidden.
     */
    val isPlayListVisible: Boolean
        get() = binding.articlePlayList != null && binding.articlePlayList!!.visibility == View.VISIBLE

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view binding must exist before the observers, the refresh listener or loadArticles
        // touch it.
        binding = setContentViewBinding(R.layout.article_detail_layout, 0) as ArticleDetailLayoutBinding
        showHomeButton()
        toolbar?.setOnClickListener { onScrollToTop() }

        // Full-screen requests from browser pages arrive through this shared view model and are
        // handled by browserFullScreenObserver.
        val viewModel = ViewModelProvider(this)[BrowserViewModel::class.java]
        viewModel.showFullScreenLiveData.observe(this, browserFullScreenObserver)
        // The retry button stays disabled until a remote load fails or the device is offline.
        binding.nbcLayout.disableRetryButton()
        binding.nbcLayout.setRefreshListener(object : NbcLayout.OnRefreshListener {
            override fun onRefresh() {
                loadArticles()
            }
        })
        loadArticles()
        // Forwards collapsing-toolbar offsets to the primary page when it listens for them, and to
        // the tablet playlist, so both can react to the toolbar moving.
        binding.appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout, i: Int) {
                if (viewPagerAdapter?.getPrimaryItem() is AppBarLayout.OnOffsetChangedListener) {
                    (viewPagerAdapter?.getPrimaryItem() as AppBarLayout.OnOffsetChangedListener).onOffsetChanged(
                        layout,
                        i
                    )
                }
                playListFragment?.onOffsetChanged(layout, i)
            }
        })
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        if (isChartBeatInitialized) Tracker.userInteracted()
    }

    override fun onResume() {
        super.onResume()
        refreshFontSize()
        // Reports the visible article again when returning to the screen, but only after the pager
        // has been set up.
        if (articlePosition != -1) sendArticleChartBeatTracking(articlePosition)
    }

    override fun onPause() {
        super.onPause()
        if (isChartBeatInitialized) Tracker.userLeftView(chartBeatViewId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets a static value shared with video layouts, so it does not leak into the next
        // screen.
        NbcVideoLayout.playType = "no play type"
        destroyAd()
    }

    /**
     * Closes the interstitial overlay: clears the ad flag, resumes video in the current article
     * page, then detaches and forgets the overlay and ad view. Reached from the overlay's touch
     * handler and from onDestroy.
     */
    fun destroyAd() {
        isAdVisible = false
        val articleFragment = viewPagerAdapter?.getPrimaryItem()
        if (articleFragment is ArticleFragment) {
            articleFragment.playVideo()
        }
        // The parent check allows this to run when no ad is showing, or more than once.
        if (displayAdLayout != null && displayAdLayout!!.parent != null) {
            displayAdLayout!!.removeAllViews()
            (displayAdLayout!!.parent as ViewGroup).removeView(displayAdLayout)
            displayAdLayout = null
        }
        nbcAdView = null
    }

    /**
     * Rebuilds articleList from the intent extras; the extras are re-read on every call, so the
     * retry listener repeats the same choice. The branches are tried in order: breaking-news or
     * push section key gives one stored article, then a sponsored article parcel, then a remote
     * fetch when the organic flag and an id are present, otherwise every non-gallery article of
     * the section.
     */
    private fun loadArticles() {
        articleId = intent.getStringExtra(EXTRA_ARTICLE_ID)
        sectionKey = intent.getStringExtra(EXTRA_SECTION_KEY)
        pushId = intent.getStringExtra(EXTRA_PUSH_ID)
        if (getString(R.string.type_breaking_news).equals(sectionKey, ignoreCase = true) ||
            getString(R.string.push_notification_content).equals(sectionKey, ignoreCase = true)
        ) {
            // A missing stored article leaves the list empty, and the final check then skips
            // setAdapter.
            articleList = ArrayList()
            val article = global.getArticle(sectionKey, articleId)
            if (article != null) {
                articleList.add(article)
            }
        } else if (intent.getParcelableExtra<Parcelable?>(EXTRA_SPONSORED_ARTICLE) != null) {
            articleList = ArrayList()
            val sponsoredArticle = intent.getParcelableExtra<Article>(EXTRA_SPONSORED_ARTICLE)
            if (sponsoredArticle != null) {
                articleList.add(sponsoredArticle)
            }
        } else if (articleId != null && intent.getBooleanExtra(EXTRA_IS_TABOOLA_ORGANIC, false)) {
            val manifest = ManifestUtils.getInstance().manifest
            // An empty content URL leaves isArticleAsLink false and the list untouched, so nothing
            // is shown.
            val contentUrl = manifest.appBaseUrls.getContentUrl(articleId!!)
            if (contentUrl.isNotEmpty()) {
                isArticleAsLink = true
                // When offline, only the retry button is enabled; a later refresh runs this method
                // again.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    binding.nbcLayout.enableRetryButton()
                    return
                }
                // Asynchronous; the callback below replaces articleList and calls setAdapter
                // itself.
                val call = ApiClient.nbcApiService.getArticle(contentUrl)
                call.enqueue(object : Callback<Article?> {
                    override fun onResponse(call: Call<Article?>, response: Response<Article?>) {
                        if (response.isSuccessful) {
                            val responseArticle = response.body()
                            if (responseArticle != null && responseArticle.contentID != null) {
                                articleList = ArrayList()
                                articleList.add(responseArticle)
                                // galleries are shown in their own screen
                                if (responseArticle.type == ArticleUtils.TYPE_GALLERY) {
                                    val intent = Intent(this@ArticleDetailActivity, GalleryDetailActivity::class.java)
                                    intent.putExtra(EXTRA_ARTICLE_ID, responseArticle.contentID)
                                    startActivity(intent)
                                    // This screen closes so that back navigation skips it.
                                    finish()
                                } else {
                                    setAdapter()
                                }
                            }
                        } else {
                            NbcErrorResponseCaller.logError(contentUrl, response)
                            binding.nbcLayout.enableRetryButton()
                        }
                    }

                    override fun onFailure(call: Call<Article?>, t: Throwable) {
                        NbcErrorResponseCaller.logError(contentUrl, t)
                        binding.nbcLayout.enableRetryButton()
                    }
                })
            }
        } else {
            articleList = global.getArticlesWithoutGallery(sectionKey)
        }
        // Covers the synchronous branches only; the remote branch sets the adapter from its
        // callback.
        if (articleList.isNotEmpty() && !isArticleAsLink) {
            setAdapter()
        }
    }

    /**
     * Builds the playlist (tablets only) and the pager for the current articleList, then selects
     * the requested article. Requires a non-empty list, because the title and tracking index into
     * it.
     */
    fun setAdapter() {
        if (DeviceInfo.isDeviceATablet(this)) {
            playListFragment = ArticlePlayListFragment.newInstance(articleList, currentArticleIndex, sectionKey)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.articlePlayList, playListFragment!!)
                .commitAllowingStateLoss()
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                binding.articlePlayList?.visibility = View.VISIBLE
            }
        }
        binding.nbcLayout.hideProgressBar()
        viewPagerAdapter = ArticleViewPagerAdapter(supportFragmentManager)
        viewPagerAdapter!!.setArticles(articleList)
        binding.viewPager.adapter = viewPagerAdapter
        binding.viewPager.addOnPageChangeListener(this)
        // Both positions start at the requested index, so the onPageSelected call below sees no
        // change and does not repeat the tracking sent here.
        currentPosition = currentArticleIndex
        articlePosition = currentPosition
        setTitle(articleList[currentPosition])
        sendArticleChartBeatTracking(currentPosition)
        binding.viewPager.currentItem = currentPosition
        // Called directly so the first page gets the same ad, toolbar, menu and playlist setup as
        // later pages, even when the pager does not report an initial selection.
        onPageSelected(currentPosition)
    }

    /**
     * Extracts the tracking URL from group 2 of the pattern match and requests it once; an empty
     * input or no match sends nothing.
     */
    private fun downloadDartPixel(dartPixel: String) {
        if (dartPixel.isEmpty()) return
        val pattern = Pattern.compile(ArticleUtils.DART_PIXEL_REGEX)
        val matcher = pattern.matcher(dartPixel)
        var url = ""
        if (matcher.find()) {
            url = matcher.group(2)
        } else {
            return
        }
        // tracking pixel request; the response is not used
        ApiClient.nbcApiService.getDartPixel(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }
        })
    }

    /**
     * Reports the article at position to the tracker and remembers its view id for onPause.
     * Missing values become "*null": a share URL with path "/world/story-1" gives the view id
     * "/world/story-1", while one with no path gives "*null". Returns early on an empty list, and
     * the tracker is only called once it is initialized.
     */
    private fun sendArticleChartBeatTracking(position: Int) {
        if (articleList.isEmpty()) return
        val article = articleList[position]
        val itemModule = global.getItemModuleForArticle(article, sectionKey)
        val uri = Uri.parse(article.shareURL.toNonNull())
        val path = uri.path
        val viewId = if (path.isNullOrEmpty()) "*null" else path
        val viewTitle = if (article.title.isNullOrEmpty()) "*null" else article.title

        val mapping = if (itemModule?.mapping.isNullOrEmpty()) "*null" else itemModule!!.mapping
        chartBeatViewId = viewId
        if (isChartBeatInitialized) {
            Tracker.trackView(this, viewId, viewTitle)
            Tracker.setSections(mapping)
            Tracker.setAuthors(if (article.byline.isNullOrEmpty()) "*null" else article.byline)
            if (!pushId.isNullOrEmpty()) Tracker.setPushReferrer(pushId)
        }
    }

    /**
     * Runs on each page change and once from setAdapter. It counts toward the interstitial,
     * expands the toolbar, pins the toolbar for browser pages, fires the sponsored pixel, reports
     * a real change, then refreshes the menu, title and playlist.
     */
    override fun onPageSelected(position: Int) {
        if (!isPlayListSelected) {
            playAd(position)
        }
        textSizeChooserView = null
        setToolBarVisibility(true)
        val params = toolbar?.layoutParams as AppBarLayout.LayoutParams
        if (viewPagerAdapter?.getItem(position) is BrowserFragment) {
            // No scroll flags, so the toolbar stays fixed over browser pages; other pages let it
            // scroll away and return on any downward scroll.
            params.scrollFlags = 0
        } else {
            params.scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        }
        val article = articleList[position]
        // The pixel is requested on every selection of a sponsored page, not once per article.
        if (article.sponsored) {
            val dartPixel = article.dartPixel
            if (!dartPixel.isNullOrEmpty()) {
                downloadDartPixel(dartPixel)
            }
        }
        // Example: opened at 2 and swiped to 3, this tracks 3 and sets currentPosition to -1;
        // swiping back to 2 tracks 2 again.
        if (currentPosition != position) {
            currentPosition = -1
            articlePosition = position
            sendArticleChartBeatTracking(position)
            if (!isPlayListSelected) {
                AnalyticsManager.getInstance().trackAction("next story swipe", "article")
            }
        }
        viewPagerAdapter!!.setSelectedPosition(position)
        // Triggers onPrepareOptionsMenu, so font and share items follow the new page type.
        invalidateOptionsMenu()
        setTitle(article)
        if (playListFragment != null) {
            playListFragment?.refreshPlayList(position)
            // In portrait the playlist only has its ad-loaded flag reset, so the ad state is
            // rebuilt when landscape shows the playlist again.
            if (DeviceInfo.isDeviceInLandscapeOrientation()) {
                playListFragment?.onPageSelected(position)
            } else {
                playListFragment?.isAdLoaded = false
            }
        }
    }

    // shows an interstitial once the configured number of page selections is reached
    private fun playAd(position: Int) {
        // Example: with an interstitial position of 4, the fourth selection shows the ad and the
        // count restarts at 0. The counter is also reset in investigation sections, where no ad is
        // shown.
        ++adCount
        if (adCount == AdUtils.getArticleInterstitialPosition()) {
            val navigationManager = NavigationManager.getInstance()
            if (!navigationManager.isInvestigationSection) {
                showAds(articleList[position])
            }
            adCount = 0
        }
    }

    fun setToolBarVisibility(visible: Boolean) {
        // Expands or collapses the app bar without animation.
        binding.appBarLayout.setExpanded(visible, false)
    }

    /**
     * Only section, sub-section, feature and investigation-series items show their title,
     * upper-cased with the default locale; every other type and a null article get the empty
     * title.
     */
    private fun setTitle(article: Article?) {
        if (article == null) {
            setEmptyTitle()
        } else {
            when (article.type) {
                ArticleUtils.TYPE_SECTION, ArticleUtils.TYPE_SUB_SECTION, ArticleUtils.TYPE_FEATURE, ArticleUtils.TYPE_INVESTIGATION_SERIES -> toolbar?.title =
                    article.title.uppercase(Locale.getDefault())
                else -> setEmptyTitle()
            }
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (DeviceInfo.isDeviceAPhone(this)) {
                // top == 0 means the app bar was fully expanded when the phone turned.
                isToolBarVisibleInPortrait = binding.appBarLayout.top == 0
                setToolBarVisibility(false)
            } else if (!isFullScreen) {
                binding.articlePlayList?.visibility = View.VISIBLE
            }
        } else if (isToolBarVisibleInPortrait) {
            if (DeviceInfo.isDeviceATablet(this)) {
                binding.articlePlayList?.visibility = View.GONE
            } else {
                setToolBarVisibility(!isFullScreen)
            }
        }
        // Re-showing an open popup places it against the anchor's new position after rotation.
        if (DeviceInfo.isDeviceATablet(this)) {
            val textSizeChooserView = textSizeChooserView
            if (textSizeChooserView != null && textSizeChooserView.isShowing) {
                textSizeChooserView.dismiss()
                textSizeChooserView.show()
            } else if (::submitTipPopupWindow.isInitialized && submitTipPopupWindow.isShowing) {
                submitTipPopupWindow.dismiss()
                submitTipPopupWindow.showAsDropDown(findViewById(R.id.action_submit_tip))
            }
        }
        // Called last, so the visibility changes above are already in place for listeners on the
        // superclass.
        super.onConfigurationChanged(newConfig)
    }

    private fun onScrollToTop() {
        viewPagerAdapter?.getPrimaryItem()?.onScrollToTop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_article_detail, menu)
        return true
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val contactUsMenuItem = menu.findItem(R.id.action_submit_tip)
        val textSizeChooserMenuItem = menu.findItem(R.id.text_size_chooser)
        val shareMenuItem = menu.findItem(R.id.share)
        // The submit-tip item uses a custom action view, so its clicks have to be routed to
        // onOptionsItemSelected by hand.
        contactUsMenuItem.actionView.setOnClickListener { onOptionsItemSelected(contactUsMenuItem) }
        val navigationManager = NavigationManager.getInstance()
        val section = navigationManager.section
        val sectionType = section?.type
        // The tip item is hidden for breaking news and for any section that is not an
        // investigation series or home. Otherwise it is shown only when a contact exists, and left
        // as inflated when none does.
        if (getString(R.string.type_breaking_news).equals(sectionKey, ignoreCase = true) ||
            (sectionType != ArticleUtils.TYPE_INVESTIGATION_SERIES && sectionType != ArticleUtils.TYPE_INVESTIGATION_HOME)
        ) {
            contactUsMenuItem.isVisible = false
        } else if (isInvestigationContactAvailable) {
            contactUsMenuItem.isVisible = true
        }
        val articleType = viewPagerAdapter?.getSelectedItem()?.type
        // With no selected item yet both items are shown; afterwards showFontMenu decides by
        // content type.
        if (articleType == null || showFontMenu(articleType)) {
            textSizeChooserMenuItem.isVisible = true
            shareMenuItem.isVisible = true
        } else {
            textSizeChooserMenuItem.isVisible = false
            shareMenuItem.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_submit_tip -> {
                AnalyticsManager.getInstance().trackAction("submit tip tap", "investigations submit tip")
                // The popup is built once on first tap and reused afterwards.
                if (!::submitTipPopupWindow.isInitialized) {
                    initializeSubmitTipPopupWindow()
                }
                submitTipPopupWindow.showAsDropDown(findViewById(R.id.action_submit_tip))
                return true
            }
            R.id.share -> {
                // getOrNull ignores a pager index outside the list, and the tap is still reported
                // as handled.
                val article = articleList.getOrNull(binding.viewPager.currentItem)
                if (article != null) {
                    val shareSubject = article.title
                    val shareBody = "${article.title}\n${article.shareURL}"
                    Launcher.launchShareActivity(this, shareSubject, shareBody)
                    AnalyticsManager.getInstance().trackAction("share", "share")
                }
                return true
            }
            R.id.text_size_chooser -> {
                // The chooser is anchored to the menu item view and reports size changes back to
                // this activity.
                if (textSizeChooserView == null) {
                    textSizeChooserView = TextSizeChooserView(this)
                    val anchor = findViewById<View>(R.id.text_size_chooser)
                    textSizeChooserView?.setAnchorView(anchor)
                    textSizeChooserView?.setOnTextSizeChangeListener(this)
                }
                textSizeChooserView?.toggle()
                AnalyticsManager.getInstance().trackAction("font size tap", "article")
                return true
            }
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Applies the current text size to every cached article page, not just the visible one, so
     * neighboring pages match when swiped to.
     */
    private fun refreshFontSize() {
        if (viewPagerAdapter != null) {
            val fragments = viewPagerAdapter?.cachedFragments?.values
            if (fragments != null) {
                for (fragment in fragments) {
                    if (fragment is ArticleFragment) {
                        fragment.refreshArticleFontSize()
                    }
                }
            }
        }
    }

    /**
     * Builds the submit-tip popup from the current section: the call button appears when the
     * section has a phone contact. The email button depends on the global flag: when set, on a
     * non-empty mail-link string, otherwise on a non-empty section email.
     */
    private fun initializeSubmitTipPopupWindow() {
        val inflater = LayoutInflater.from(this)
        val contentView = inflater.inflate(R.layout.submit_text_pop_up_view, null, false)
        val navigationManager = NavigationManager.getInstance()
        val section = navigationManager.section
        val submitTipDivider = contentView.findViewById<View>(R.id.submit_tip_divider)
        val callButton = contentView.findViewById<View>(R.id.call_button)
        val sendEmailButton = contentView.findViewById<View>(R.id.send_email_button)
        val shouldShowCall = !section?.phoneContact.isNullOrEmpty()
        // The email check below assigns the divider again, so its final visibility follows the
        // email decision.
        submitTipDivider.visibility = if (shouldShowCall) View.VISIBLE else View.GONE
        callButton.visibility = if (shouldShowCall) View.VISIBLE else View.GONE
        callButton.setOnClickListener(this)
        val shouldShowEmail = if (NbcNews.isTelemundo) !getString(R.string.submit_tip_mail_link).isNullOrEmpty()
        else !section?.emailContact.isNullOrEmpty()
        submitTipDivider.visibility = if (shouldShowEmail) View.VISIBLE else View.GONE
        sendEmailButton.visibility = if (shouldShowEmail) View.VISIBLE else View.GONE
        sendEmailButton.setOnClickListener(this)
        submitTipPopupWindow = PopupWindow(this)
        submitTipPopupWindow.contentView = contentView
        submitTipPopupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        submitTipPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A background drawable combined with outside-touchable and focusable lets a tap outside
        // or the back key dismiss the popup.
        submitTipPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        submitTipPopupWindow.isOutsideTouchable = true
        submitTipPopupWindow.isFocusable = true
    }

    override fun onVideoModeChange(isFullScreen: Boolean) {
        // Stops swiping between articles while a video is full screen.
        binding.viewPager.isPagingEnabled = !isFullScreen
    }

    /**
     * Enters or leaves immersive full screen for browser pages. A null value is ignored. The value
     * is stored through setVideoMode so that rotation handling keeps the playlist and toolbar
     * hidden.
     */
    private val browserFullScreenObserver = Observer<Boolean?> {
        if (it == null) return@Observer
        setVideoMode(it)
        val window = window
        val decorView = window.decorView
        val uiOptions = decorView.systemUiVisibility
        // remember the flags from before immersive mode so they can be restored
        val defaultUiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // The flags are saved only when the sticky-immersive bit is not yet set, i.e. before
        // entering full screen, so repeated full-screen events do not overwrite the flags that
        // leaving full screen restores.
        if (defaultUiOptions != uiOptions) {
            this.defaultUiOptions = uiOptions
        }
        if (it) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val newUiOptions = window.decorView
            newUiOptions.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            supportActionBar!!.hide()
            toolbar?.visibility = View.GONE
            if (DeviceInfo.isDeviceAPhone(this)) {
                // Phones are forced to landscape for full screen; tablets instead hide the
                // playlist.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                binding.articlePlayList?.visibility = View.GONE
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.decorView.systemUiVisibility = this.defaultUiOptions
            if (DeviceInfo.isDeviceAPhone(this)) {
                // Leaving full screen locks phones to portrait rather than returning to sensor
                // rotation.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                binding.articlePlayList?.visibility = View.VISIBLE
            }
            supportActionBar!!.show()
            toolbar?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the interstitial as a full-window overlay on top of the content. Nothing is shown when
     * the article has no item module or section. The ad unit is the section path without its first
     * character: "/news" gives "news", and a path of length 0 or 1 gives "".
     */
    private fun showAds(article: Article) {
        val itemModule = global.getItemModuleForArticle(article, sectionKey)
        if (itemModule == null || itemModule.section == null) return
        nbcAdView = NBCAdView(this)
        val adPath = itemModule.section?.path
        val adUnit = if (adPath != null && adPath.length > 1) adPath.substring(1) else ""
        isAdVisible = true
        displayAdLayout = LayoutInflater.from(this)
            .inflate(R.layout.display_ad_layout, null) as RelativeLayout
        val adClose = displayAdLayout!!.findViewById<ImageView>(R.id.swipe_image)
        val adViewContainer: LinearLayout = displayAdLayout!!.findViewById(R.id.ad_view)
        displayAdLayout!!.alpha = 0.97f
        displayAdLayout!!.visibility = View.VISIBLE
        displayAdLayout!!.isClickable = true
        // Added to the window above the existing content view, so destroyAd removes it from its
        // parent rather than from the binding.
        window.addContentView(
            displayAdLayout,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The swipe hint disappears after three seconds; the overlay itself stays until touched.
        adClose.postDelayed({ adClose.visibility = View.GONE }, 3000)
        // Consumes every touch so nothing beneath reacts, and closes the ad on release.
        displayAdLayout!!.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                destroyAd()
            }
            true
        }
        // Uses the title as the ad content URL when the share URL is null or empty; the title is
        // force-unwrapped.
        val contentUrl: String = if (!article.shareURL.isNullOrEmpty()) article.shareURL!! else article.title!!
        val adView = displayAdLayout!!.findViewById<LinearLayout>(R.id.ad_view)
        adView.addView(nbcAdView)
        // A medium-rectangle ad is requested with the section ad unit and the content URL.
        nbcAdView!!.setAdSize(AdSize.MEDIUM_RECTANGLE).setAdUnit(adUnit).setContentUrl(contentUrl).loadAd(itemModule, article)
    }

    /**
     * Handles the two submit-tip popup buttons. Call opens a confirmation dialog carrying the
     * section phone number, and its result comes back through onResult. Email either opens the
     * mail-link string or starts a mail intent to the section email, depending on the global flag.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.call_button) {
            AnalyticsManager.getInstance().trackAction("submit tip phone tap", "investigations submit tip")
            val phoneDialogFragment = NbcDialogFragment()
            val bundle = Bundle()
            bundle.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_SUBMIT_TIP_CALL_DIALOG)
            val navigationManager = NavigationManager.getInstance()
            bundle.putString(NbcDialogFragment.MESSAGE, navigationManager.section.phoneContact)
            phoneDialogFragment.arguments = bundle
            phoneDialogFragment.setOnDialogResultListener(this)
            phoneDialogFragment.show(supportFragmentManager, phoneDialogFragment.toString())
        } else if (id == R.id.send_email_button) {
            if (NbcNews.isTelemundo) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.submit_tip_mail_link)))
                startActivity(intent)
            } else {
                val navigationManager = NavigationManager.getInstance()
                Launcher.launchMailActivity(
                    this, navigationManager.section!!.emailContact,
                    getString(R.string.submit_tip_mail_subject_string)
                )
            }
            AnalyticsManager.getInstance().trackAction("submit tip email tap", "investigations submit tip")
        }
    }

    override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
        if (callerId == NbcDialogFragment.TYPE_SUBMIT_TIP_CALL_DIALOG) {
            // The dialog's argument is taken as the phone number to dial.
            Launcher.launchCallActivity(this, argument as String)
        }
    }

    public override fun onBackPressed() {
        // When this is the only activity in the task, the parent stack is rebuilt and started, and
        // this screen finishes; the code below still runs.
        if (isTaskRoot) {
            val upIntent = NavUtils.getParentActivityIntent(this)
            TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(upIntent!!)
                .startActivities()
            finish()
        }
        // On a phone in landscape, back returns to portrait instead of leaving the screen.
        if (DeviceInfo.isDeviceAPhone(this) && DeviceInfo.isDeviceInLandscapeOrientation()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if(supportFragmentManager.backStackEntryCount != 1 &&
                resources.configuration.orientation == Configuration.ORIENTATION_UNDEFINED
            ) {
                supportFragmentManager.popBackStack()
            }
            // With exactly one back-stack entry, the playlist is re-synced to the visible page
            // before the default back handling runs.
            if(supportFragmentManager.backStackEntryCount == 1 && playListFragment != null) {
                playListFragment!!.refreshPlayList(binding.viewPager.currentItem)
            }
            super.onBackPressed()
        }
    }

    /**
     * Jumps the pager to position. Each queued popBackStack clears one back-stack entry first. The
     * interstitial is counted here, and isPlayListSelected stays raised while the pager change
     * runs onPageSelected, so that call neither counts the ad again nor logs a swipe.
     */
    fun setCurrentItem(position: Int) {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        if (backStackEntryCount != 0) {
            (0 until backStackEntryCount).forEach { _ ->
                supportFragmentManager.popBackStack()
            }
        }
        isPlayListSelected = true
        playAd(position)
        binding.viewPager.currentItem = position
        isPlayListSelected = false
    }

    /**
     * Does nothing when the binding has no playlist container.
     */
    fun setPlayListVisibility(visible: Boolean) {
        if (binding.articlePlayList != null) {
            binding.articlePlayList?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Read by onConfigurationChanged to keep the toolbar and playlist hidden while full screen.
     */
    fun setVideoMode(isFullScreen: Boolean) {
        this.isFullScreen = isFullScreen
    }

    override fun onTextSizeChange(newTextSize: TextSizeChooserView.TextSize) {
        refreshFontSize()
    }

    /**
     * Clearing the bundle discards everything super saved, including fragment state, so a
     * recreated activity rebuilds from its intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    /**
     * Content types for which the text-size and share menu items are shown.
     */
    private fun showFontMenu(type: Int): Boolean {
        return type == ArticleUtils.TYPE_ARTICLE || type == ArticleUtils.TYPE_GALLERY_ARTICLE ||
                type == ArticleUtils.TYPE_VIDEO_RELEASE || type == ArticleUtils.TYPE_LIVE_STREAM ||
                type == ArticleUtils.TYPE_LINK_ARTICLE || type == ArticleUtils.TYPE_TABOOLA_ORGANIC ||
                type == ArticleUtils.TYPE_NBC_LIVE_EMBED || type == ArticleUtils.TYPE_ARTICLE_IFRAME_IN_LEAD
    }

    override fun onPageScrollStateChanged(state: Int) {
        //empty
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        //empty
    }

    /**
     * Intent extra keys read by loadArticles; the sponsored extra carries a parcelable Article,
     * the organic one a boolean.
     */
    companion object {
        const val EXTRA_ARTICLE_ID = "extra_article_id"
        const val EXTRA_SECTION_KEY = "extra_section_key"
        const val EXTRA_IS_TABOOLA_ORGANIC = "extra_is_taboola_article"
        const val EXTRA_SPONSORED_ARTICLE = "extra_sponsored_article"
        const val EXTRA_PUSH_ID = "extra_push_id"
    }
}
