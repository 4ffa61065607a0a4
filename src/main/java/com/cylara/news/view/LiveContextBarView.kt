/*
 * A clickable bar that shows the first item of an ItemModule as an article title, next to a dot
 * that pulses while the article's lead media is a market newscast. A tap records an analytics
 * action and then opens either live TV or the article's detail screen. setItemModule must run
 * before any click, because the lateinit module and article are only assigned there.
 */
package com.cylara.news.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.repository.InMemoryArticleCache
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.other.Launcher
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.ManifestUtils

class LiveContextBarView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {
    private lateinit var liveContextModule: ItemModule
    private val appSettings: AppSettings

    private val liveDot: ImageView
    private val title: TextView

    private lateinit var article: Article

    init {
        appSettings = AppSettings(context)
        LayoutInflater.from(context).inflate(R.layout.live_context_bar, this, true)
        liveDot = findViewById(R.id.live_dot)
        title = findViewById(R.id.live_title)
        setOnClickListener(this)
    }

    fun setItemModule(itemModule: ItemModule) {
        liveContextModule = itemModule
        // Throws if the module's item list is empty or if its first item is not an Article.
        article = itemModule.items[0] as Article
        title.text = article.title
        // animateDot reads the article, so the article must be assigned before this call.
        animateDot()
    }

    override fun onClick(v: View) {
        trackLiveContextBar()

        // The ViewModel is scoped to the hosting activity, so liveStreamArticle is stored on the
        // activity-wide instance rather than on this view.
        val viewModel = ViewModelProvider(
            v.context as FragmentActivity
        )[LiveStreamingVideoViewModel::class.java]

        val mediaInfo = article.leadMedia
        // Both this cast and the FragmentActivity cast above throw if the view is hosted by
        // another kind of context.
        val activity = context as NbcActivity
        // Live TV opens only when the manifest flag is on, lead media exists, and the ViewModel
        // chooses the custom player for the current authentication state. Every other case opens
        // the article detail screen.
        if (ManifestUtils.getInstance().isWatchLiveTvEnabled()
            && mediaInfo != null
            && viewModel.isCustomPlayer(appSettings.isTveAuthenticated, mediaInfo)
        ) {
            viewModel.liveStreamArticle = article
            Launcher.launchLiveTv(activity)
        } else {
            Launcher.launchDetailActivityForArticle(activity, InMemoryArticleCache.KEY_LIVE_CONTEXT, article)
        }
    }

    private fun animateDot() {
        // The dot never shows for TVE-authenticated users.
        val showDot: Boolean =
            if (!appSettings.isTveAuthenticated) {
                article.leadMedia != null && article.leadMedia!!.isMarketNewsCast
            } else {
                false
            }

        if (showDot) {
            liveDot.visibility = VISIBLE
            // Fades from full alpha to 0.1 over one second, then reverses, and repeats forever.
            val animation = AlphaAnimation(1.0f, 0.1f)
            animation.interpolator = LinearInterpolator()
            animation.duration = 1000
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
            liveDot.startAnimation(animation)
        } else {
            // Clears any running pulse so that a reused bar does not keep animating. INVISIBLE
            // keeps the dot's layout space.
            liveDot.clearAnimation()
            liveDot.visibility = INVISIBLE
        }
    }

    private fun trackLiveContextBar() {
        // Any template other than LIVE_CONTEXT_BAR is reported as the weather area.
        val area: String = if (isNewsLiveContext) "news" else "weather"
        AnalyticsManager.getInstance().trackAction(area, "live context bar")
    }

    private val isNewsLiveContext: Boolean
        get() = liveContextModule.template === ItemModule.Template.LIVE_CONTEXT_BAR
}
