/*
 * Shows a breaking-news bar that slides down from above the toolbar and opens an article when a
 * headline is tapped. Init inflates the layout, builds the view model, parks the content at the
 * hidden offset and subscribes to the view model's LiveData. getBreakingNewsData and refresh
 * request data. The observer then stores the articles, picks a red multi-headline style or a blue
 * single-article style, and tells the listener whether the bar should be visible. The host calls
 * show and hide, which animate translationY and recolour the status bar; both rely on articles,
 * blueBarArticle and statusBarColor set by the observer. The context must be a LifecycleOwner and
 * an NbcActivity, since both are cast.
 */
package com.cylara.news.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.repository.BreakingNewsRepository
import com.cylara.news.databinding.BreakingNewsLayoutBinding
import com.cylara.news.model.Article
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.other.Global
import com.cylara.news.other.Launcher
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.viewmodel.BreakingNewsViewModel
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Acts as its own click listener for the launcher button, and routes items passed to onItemClick
 * to navigateToArticle.
 */
class BreakingNewsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener, NbcRecyclerView.Adapter.OnItemClickListener {

    /**
     * Built in init from the manifest's specialEvents; its isSpecialEventEnabled flag, together
     * with the first article, decides between the blue and red styles.
     */
    private var viewModel: BreakingNewsViewModel
    private lateinit var binding: BreakingNewsLayoutBinding
    private var listener: OnBreakingNewsVisibilityChangeListener? = null
    /**
     * Becomes true only once a posted refresh has run; until then a deep-link launch stops the
     * observer from announcing visibility.
     */
    private var refreshStarted = false
    /**
     * Items of the first module from the last accepted result; show returns early when this is
     * null or empty, and HeadlineSpan indexes into it.
     */
    private var articles: ArrayList<Article>? = null
    /**
     * Chosen per style by the observer, but applied only when the show animation ends with the bar
     * fully in place.
     */
    private var statusBarColor: Int = 0
    /**
     * First item of the first module, kept so the blue style and its span clicks open this exact
     * article.
     */
    private var blueBarArticle: Article? = null
    /**
     * Set true when the observer accepts data or show finds articles; set false when show finds
     * none or a hide animation completes.
     */
    var isBreakingAnimationFinished = false
    var tveDeepLinkLaunchedApp = false

    /**
     * The binding must be inflated and attached to this view before any binding access. Moving the
     * content up by the toolbar height makes isShowing false from the start.
     */
    init {
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(inflater, R.layout.breaking_news_layout, this, true)
        val manifestUtils = ManifestUtils.instance
        viewModel = BreakingNewsViewModel(manifestUtils.manifest.specialEvents)
        orientation = LinearLayout.VERTICAL
        binding.breakingNewsLauncher.setOnClickListener(this)
        binding.content.translationY = -resources.getDimension(R.dimen.toolbar_height)
        initObserver()
    }

    /**
     * Non-forced request; refresh passes true instead.
     */
    fun getBreakingNewsData() {
        viewModel.getBreakingNewsArticles(false)
    }

    private fun initObserver() {
        // The observer is bound to the context's lifecycle; a context that is not a LifecycleOwner
        // fails the cast with ClassCastException.
        viewModel.breakingNewsLiveData.observe((context as LifecycleOwner), object : Observer<BreakingNewsRepository.BreakingNews?> {
            override fun onChanged(result: BreakingNewsRepository.BreakingNews?) {
                // A null result asks the host to hide the bar, and nothing else changes.
                if (result == null) {
                    listener?.onBreakingNewsVisibilityChanged(false)
                    return
                }

                var breakingNewsModule: NavigationMenuModule?
                if (!DevSettings.isBreakingNewsEnabled) {
                    breakingNewsModule = result.navigationMenuModule
                } else {
                    val inputStream = NbcNews.getNbcNews().getResources()
                            .openRawResource(R.raw.breaking_news_sample)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    try {
                        // Copies one byte at a time; on IOException the trace is printed and the
                        // bytes read so far are still parsed below.
                        var i = inputStream.read()
                        while (i != -1) {
                            byteArrayOutputStream.write(i)
                            i = inputStream.read()
                        }
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    val json = byteArrayOutputStream.toString()
                    breakingNewsModule = Gson().fromJson(json, NavigationMenuModule::class.java)
                }
                // Missing modules return without calling the listener, so the current visibility
                // stays as it is.
                if (breakingNewsModule?.modules == null) {
                    return
                }

                // The module is passed to Global before the emptiness checks below, so even a
                // module with no items is stored under the breaking-news type key.
                Global.getInstance().putArticles(resources.getString(R.string.type_breaking_news), breakingNewsModule)
                // Each check guards the next level; the first missing or empty level returns
                // without notifying the listener.
                if (breakingNewsModule.modules!!.isEmpty() || breakingNewsModule.modules!![0] == null || breakingNewsModule.modules!![0]!!.items == null || breakingNewsModule.modules!![0]!!.items!!.isEmpty()) {
                    return
                }

                blueBarArticle = breakingNewsModule.modules!![0]!!.items!![0]
                // The blue style needs all four conditions at once; any one failing falls back to
                // the red list of every item.
                if (viewModel.isSpecialEventEnabled && blueBarArticle != null && blueBarArticle!!.gameInProgress && NbcNews.isTelemundo) {
                    isBreakingAnimationFinished = true
                    binding.headline.typeface = Typeface.DEFAULT
                    articles = breakingNewsModule.modules!![0]!!.items
                    // Only the first item's title is shown here, even though articles holds every
                    // item.
                    deployBreakingNewsView(blueBarArticle)
                    statusBarColor = ContextCompat.getColor(context, R.color.blue_breaking_bar_bg)
                    binding.breakingLayout.setBackgroundColor(statusBarColor)
                    binding.headline.layoutParams
                    binding.LivePlayIndication.visibility = View.VISIBLE
                } else {
                    binding.LivePlayIndication.visibility = View.GONE
                    articles = breakingNewsModule.modules!![0]!!.items
                    deployBreakingNewsView()
                    isBreakingAnimationFinished = true

                    statusBarColor = ContextCompat.getColor(context, R.color.breaking_news_status_bar_color)
                    val color = ContextCompat.getColor(context, R.color.red)
                    binding.breakingLayout.setBackgroundColor(color)
                }
                // On a deep-link launch the first load stays silent; after refresh() sets
                // refreshStarted, later results do notify.
                if (!refreshStarted && tveDeepLinkLaunchedApp) {
                    return
                }

                listener?.onBreakingNewsVisibilityChanged(true)
            }
        })

    }

    /**
     * Joins every headline into one spannable, wrapping each in HeadlineSpan(i) so a tap resolves
     * to articles[i]. A separator is added for every i > 0 even when that article has no headline.
     * Example: headlines "A", empty, "C" give "A" + separator + separator + "C". A tag with no
     * headline is dropped, because headlineSpannable is only appended inside the headline check.
     */
    private fun deployBreakingNewsView() {
        val allSpannables = SpannableStringBuilder()
        if (articles != null) {
            for (i in articles!!.indices) {
                val article = articles!![i]
                if (i > 0) {
                    allSpannables.append(HEADLINES_SEPARATOR)
                }

                val headlineSpannable = SpannableStringBuilder()
                if (article.headlineTag != null && article.headlineTag!!.isNotEmpty()) {
                    // The tag is upper-cased in the default locale, followed by ": ", and made
                    // bold up to its own length.
                    val headlineTag = article.headlineTag!!.toUpperCase(Locale.getDefault()) + ": "
                    headlineSpannable.append(headlineTag)
                    headlineSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, headlineTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                if (article.headline != null && article.headline!!.isNotEmpty()) {
                    headlineSpannable.append(article.headline)
                    // The clickable span covers both tag and headline, so tapping the tag opens
                    // the article too.
                    headlineSpannable.setSpan(HeadlineSpan(i), 0, headlineSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    allSpannables.append(headlineSpannable)
                }
            }
        }
        // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
        binding.headline.movementMethod = LinkMovementMethod()
        binding.headline.setBackgroundColor(ContextCompat.getColor(context, R.color.breaking_news_color))
        binding.headline.text = allSpannables

    }

    /**
     * Blue single-article variant: it uses title rather than headline, shows null as empty text,
     * limits the bar to one line and hides the background view.
     */
    private fun deployBreakingNewsView(article: Article?) {
        if (article == null) {
            return
        }

        val allSpannables = SpannableStringBuilder()
        val headlineSpannable = SpannableStringBuilder()
        if (article.headlineTag != null && article.headlineTag!!.isNotEmpty()) {
            val headlineTag = article.headlineTag!!.toUpperCase() + ": "
            headlineSpannable.append(headlineTag)
            headlineSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, headlineTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        headlineSpannable.append(if (article.title == null) "" else article.title)
        // Fixed index 1. When onClick's blue-bar condition holds at tap time, it opens
        // blueBarArticle and ignores the index.
        headlineSpannable.setSpan(HeadlineSpan(1), 0, headlineSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        allSpannables.append(headlineSpannable)
        binding.headline.movementMethod = LinkMovementMethod()
        binding.headline.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_breaking_bar_bg))
        binding.headline.maxLines = 1
        binding.headline.text = allSpannables
        binding.breakingNewsViewBackground.alpha = 0f
        binding.breakingNewsViewBackground.visibility = View.GONE
    }

    /**
     * Closing stores IS_TIME_ELAPSED = true, which makes show refuse to animate in until refresh
     * resets it.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.breaking_news_launcher) {
            AnalyticsManager.getInstance().trackAction("close_icon", "breaking news bar")
            val preferences = SharedPreferences.getInstance()
            preferences.put(BreakingNewsRepository.IS_TIME_ELAPSED, true)
            listener?.onBreakingNewsVisibilityChanged(false)
        }
    }

    /**
     * A null item also passes this check; navigateToArticle then does nothing. Items that are not
     * Articles are ignored.
     */
    override fun onItemClick(item: Any?) {
        if (item == null || item is Article) {
            navigateToArticle(item as Article?)
        }
    }

    fun setOnBreakingNewsVisibilityChangeListener(listener: OnBreakingNewsVisibilityChangeListener) {
        this.listener = listener
    }

    /**
     * True only at exactly 0, so a bar in the middle of an animation counts as not showing.
     */
    fun isShowing(): Boolean {
        return binding.content.translationY == 0f
    }

    /**
     * Animates in only when there are articles, the bar is not already showing, the view is
     * enabled and IS_TIME_ELAPSED is false. That preference defaults to true, so nothing slides in
     * until refresh has cleared it. The slide takes 450 ms after a 500 ms delay.
     */
    fun show(isTransparentThemeNeed: Boolean) {
        if (articles == null || articles!!.size == 0) {
            isBreakingAnimationFinished = false
            return
        }
        isBreakingAnimationFinished = true
        val preferences = SharedPreferences.getInstance()
        val isTimeElapsed = preferences.getBoolean(BreakingNewsRepository.IS_TIME_ELAPSED, true)
        if (!isShowing() && isEnabled && !isTimeElapsed) {
            alpha = 1f
            binding.content.animate()
                    .translationY(0F)
                    .setDuration(BREAKING_NEWS_ANIMATION_DURATION.toLong())
                    .setStartDelay(BREAKING_NEWS_START_DELAY.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animator: Animator) {
                            visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            if (isShowing()) {
                                updateStatusBarColor(statusBarColor, isTransparentThemeNeed)
                            }
                        }

                        // If the slide-in is cancelled, the content snaps back to the hidden
                        // offset while the view stays VISIBLE.
                        override fun onAnimationCancel(animator: Animator) {
                            binding.content.translationY = -resources.getDimension(R.dimen.toolbar_height)
                            visibility = View.VISIBLE
                        }
                    }).start()
        }
    }

    fun hide(isTransparentThemeNeed: Boolean) {
        // Cancelling a running show fires its onAnimationCancel, which puts the content back at
        // the hidden offset, so the check below is then false.
        binding.content.animate().cancel()
        if (isShowing()) {
            binding.content.animate()
                    .translationY(-resources.getDimension(R.dimen.toolbar_height))
                    .setDuration(BREAKING_NEWS_ANIMATION_DURATION.toLong())
                    .setStartDelay(BREAKING_NEWS_START_DELAY.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animator: Animator) {
                            visibility = View.INVISIBLE
                            // After sliding out, the default status bar colour is restored and the
                            // finished flag is cleared.
                            updateStatusBarColor(ContextCompat.getColor(context, R.color.status_bar_color), isTransparentThemeNeed)
                            isBreakingAnimationFinished = false
                        }

                        override fun onAnimationCancel(animator: Animator) {
                            binding.content.translationY = -resources.getDimension(R.dimen.toolbar_height)
                            visibility = View.INVISIBLE
                        }
                    }).start()
        }
    }

    /**
     * Runs through the view's message queue. It clears IS_TIME_ELAPSED so the next show may
     * animate, forces a fetch, and marks refreshStarted so deep-link suppression ends.
     */
    fun refresh() {
        post {
            val preferences = SharedPreferences.getInstance()
            preferences.put(BreakingNewsRepository.IS_TIME_ELAPSED, false)
            viewModel.getBreakingNewsArticles(true)
            refreshStarted = true
        }
    }

    private fun updateStatusBarColor(color: Int, isTransparentThemeNeed: Boolean) {
        // The context is cast to NbcActivity for its window. A hidden bar with a transparent theme
        // gets a translucent status bar; every other case gets the solid colour passed in.
        val window = (context as NbcActivity).window
        if (!isShowing() && isTransparentThemeNeed) {
            // Make status bar transparent
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else {
            // Update status bar color
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // makes status bar area filled with app color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    /**
     * Analytics first: a game in progress gets a fixed label chosen by isCopaAmerica, and any
     * other article uses its headline. The detail screen then opens with the article's contentID
     * and type under the breaking-news type string.
     */
    fun navigateToArticle(article: Article?) {
        if (article != null) {
            if (article.gameInProgress) {
                val label = if (article.isCopaAmerica) "copa america" else "women wc"
                AnalyticsManager.getInstance().trackAction(label, "breaking news bar blue ")
            } else {
                AnalyticsManager.getInstance().trackAction(article.headline, "breaking news bar")
            }
            val activity = context as NbcActivity
            Launcher.launchDetailActivity(activity, article.contentID, activity.getString(R.string.type_breaking_news),
                    article.type, false)
        }
    }

    /**
     * Internal listener that used to handle the breaking news visibility.
     */
    interface OnBreakingNewsVisibilityChangeListener {
        fun onBreakingNewsVisibilityChanged(visible: Boolean)
    }

    /**
     * Index into articles for the red style; the empty updateDrawState keeps the default link
     * underline and colour off the headline.
     */
    private inner class HeadlineSpan internal constructor(internal val index: Int) : ClickableSpan() {

        // Keeps the headline text without link styling
        override fun updateDrawState(ds: TextPaint) {}

        override fun onClick(widget: View) {
            if (NbcNews.isTelemundo && viewModel.isSpecialEventEnabled && blueBarArticle != null && blueBarArticle!!.gameInProgress) {
                navigateToArticle(blueBarArticle)
            } else {
                articles?.let { navigateToArticle(it[index]) }
            }
        }
    }

    companion object {
        /**
         * Delay and duration in milliseconds for both the show and hide animations; the separator
         * is five spaces placed between headlines.
         */
        private val BREAKING_NEWS_START_DELAY = 500
        private val BREAKING_NEWS_ANIMATION_DURATION = 450
        private val HEADLINES_SEPARATOR = "     "
    }
}
