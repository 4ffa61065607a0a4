/*
 * Shows one video article in a full-screen activity, with a close button and a title above the
 * player. getIntent packs the article, section ids and lead article into extras. onCreate reads
 * them back, configures an NbcVideoLayout and adds it to the container, then fetches the Video and
 * passes it to the layout, or null on error. The stored videoCall is cancelled in onDestroy. The
 * lifecycle callbacks forward pause, resume and stop to the layout, and onVideoModeChange hides
 * the close button and title while the player is full screen.
 */
package com.cylara.news.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager

import androidx.databinding.DataBindingUtil

import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.ActivityVideoDetailBinding
import com.cylara.news.model.Article
import com.cylara.news.model.Video
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.utils.Toast
import com.cylara.news.view.NbcVideoLayout

import kotlin.jvm.JvmStatic

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoDetailActivity : NbcActivity(), NbcVideoLayout.OnVideoModeChangeListener, View.OnClickListener {

    companion object {
        private const val EXTRA_VIDEO_ARTICLE = "video_article"
        private const val EXTRA_SITE_SECTION_ID = "site_section_id"
        private const val EXTRA_ARTICLE_SECTION_ID = "article_section_id"
        private const val EXTRA_LEAD_ARTICLE_CONTENT = "lead_article_content"

        /**
         * articleSectionId and leadArticle may be null. siteSectionId is read back in onCreate and
         * stored as the article's moduleTitle.
         */
        @JvmStatic fun getIntent(context: Context,
                                 videoArticle: Article,
                                 siteSectionId: String,
                                 articleSectionId: String?,
                                 leadArticle: Article?): Intent {
            val intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra(EXTRA_VIDEO_ARTICLE, videoArticle)
            intent.putExtra(EXTRA_SITE_SECTION_ID, siteSectionId)
            intent.putExtra(EXTRA_ARTICLE_SECTION_ID, articleSectionId)
            intent.putExtra(EXTRA_LEAD_ARTICLE_CONTENT, leadArticle)
            return intent
        }
    }

    private lateinit var binding: ActivityVideoDetailBinding
    private var videoLayout: NbcVideoLayout? = null
    /**
     * Held so onDestroy can cancel a request that is still in flight.
     */
    private var videoCall: Call<Video>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flag is added before setContentView so the layout is created in a full-screen
        // window.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_video_detail)
        binding.close.setOnClickListener(this)

        // The cast throws if the extra is missing, so getIntent must be used to start this
        // activity.
        val article = intent.getParcelableExtra<Article>(EXTRA_VIDEO_ARTICLE) as Article
        article.moduleTitle = intent.getStringExtra(EXTRA_SITE_SECTION_ID)
        binding.title.text = article.title

        videoLayout = NbcVideoLayout(this)
        videoLayout?.let { layout ->
            layout.setId(R.id.video_layout)
            layout.setIsFromAdvancedTag(true)
            // A null section id becomes "" and never matches. The comparison ignores case, so
            // "tve-featured-clips" also gives true.
            layout.setIsFeaturedTveClip((intent.getStringExtra(EXTRA_ARTICLE_SECTION_ID) ?: "")
                    .equals("TVE-featured-clips", true))
            layout.setArticle(article)
            layout.setMainArticleContent(
                    intent.getParcelableExtra(EXTRA_LEAD_ARTICLE_CONTENT))
            layout.setSubSection(intent.getStringExtra(EXTRA_ARTICLE_SECTION_ID))
            // Progress is shown until one of the playVideo calls below passes a result to the
            // layout.
            layout.showProgress()
            layout.setVideoModeChangeListener(this)
        }
        // Only registers a listener here. The heights are read on a later pre-draw pass, after the
        // views are measured.
        updateVideoLayoutHeight()
        binding.videoContainer.addView(videoLayout)

        playVideo(article)
    }

    private fun playVideo(article: Article) {
        // With no connection, a toast is shown and no request is made, so layout.playVideo is not
        // called.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeToast(this, resources.getString(R.string.no_internet_connection))
            return
        }
        ApiClient.videoApiService
                .getVideo(article.extId).also { videoCall = it }.enqueue(object : Callback<Video> {
                    override fun onResponse(call: Call<Video>, response: Response<Video>) {
                        if (response.isSuccessful) {
                            videoLayout?.playVideo(response.body())
                        } else {
                            NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                            // Non-2xx responses log the request URL and then pass null to the
                            // layout.
                            videoLayout?.playVideo(null)
                        }
                    }

                    override fun onFailure(call: Call<Video>, t: Throwable) {
                        // A call cancelled in onDestroy ends here, and returning skips logging and
                        // any use of the layout.
                        if (call.isCanceled) return
                        NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                        videoLayout?.playVideo(null)
                    }
                })
    }

    // Once laid out, tells the video layout how much height the close button and title take.
    private fun updateVideoLayoutHeight() {
        binding.title.getViewTreeObserver().addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener stays registered until the close button has a measured height. For
                // example, a close button of 48 and a title of 60 give a height difference of 108.
                if (binding.close.height > 0) {
                    binding.title.getViewTreeObserver().removeOnPreDrawListener(this)
                    videoLayout?.setHeightDiff(binding.close.height + binding.title.height)
                }
                // Returning false cancels the current draw pass, including the one in which the
                // height is set.
                return false
            }
        })

    }

    override fun onClick(v: View) {
        // Only the close button uses this listener, so v is not checked.
        videoLayout?.stopVideo()
        finish()
    }

    override fun onResume() {
        super.onResume()
        videoLayout?.resumeVideo()
    }

    override fun onPause() {
        super.onPause()
        videoLayout?.onPause()
        videoLayout?.pauseVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoCall?.cancel()
        videoLayout?.stopVideo()
    }

    override fun onBackPressed() {
        // super finishes the activity, and then the video is stopped.
        super.onBackPressed()
        videoLayout?.stopVideo()
    }

    override fun onVideoModeChange(isFullScreen: Boolean) {
        // In full screen both the close button and the title are GONE, so they take no space.
        // Leaving full screen makes them visible again.
        if (isFullScreen) {
            binding.close.visibility = View.GONE
            binding.title.visibility = View.GONE
        } else {
            binding.close.visibility = View.VISIBLE
            binding.title.visibility = View.VISIBLE
        }
    }

}
