/*
 * Shows a weather forecast video row: each bind fetches a module list from the manifest's forecast
 * video URL, takes the first article of the first module, and shows its thumbnail. Tapping the
 * thumbnail puts a new NbcVideoLayout into the row's container, then fetches the video by the
 * article's extId, or when offline hands the player null and shows a toast. nbcVideoLayout is the
 * shared player state; null means no player, and pauseVideo, resumeVideo, stopVideo,
 * exitFullScreen and the state queries all do nothing or return false in that case. Full-screen
 * changes resize the row to the device height and lock scrolling of the parent list.
 */
package com.cylara.news.weather.forecast.video

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.WeatherVideoForecastLayoutBinding
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.Video
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.utils.Toast
import com.cylara.news.view.CustomLinearLayoutManager
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.NbcVideoLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The parent must be the RecyclerView itself, and its layout manager must be a
 * CustomLinearLayoutManager for the casts in onVideoModeChange to succeed.
 */
class WeatherVideoForecastViewHolder(private val binding: WeatherVideoForecastLayoutBinding, parent: ViewGroup) : NbcRecyclerView.ViewHolder(binding.root),
        View.OnClickListener, NbcVideoLayout.OnVideoModeChangeListener {

    private var viewModel: WeatherVideoForecastViewModel = WeatherVideoForecastViewModel()
    private var videoArticle: Article? = null
    private var nbcVideoLayout: NbcVideoLayout? = null
    private val recyclerView: RecyclerView

    init {
        this.recyclerView = parent as RecyclerView
        binding.articleImage.setOnClickListener(this)
        // The view model is bound once; later setArticle calls update it in place.
        binding.viewModel = viewModel
    }

    /**
     * The position is unused; every bind starts a new request whose result arrives later.
     */
    override fun updateContent(position: Int) {
        downloadForecastVideo()
    }

    private fun downloadForecastVideo() {
        val weatherForecastVideoUrl: String = ManifestUtils.getInstance().manifest.appUrls.weatherForecastVideo
        ApiClient.nbcApiService.getWeatherForecastVideo(weatherForecastVideoUrl).enqueue(object : Callback<NavigationMenuModule?> {
            override fun onResponse(call: Call<NavigationMenuModule?>, response: Response<NavigationMenuModule?>) {
                if (response.isSuccessful()) {
                    // A successful response is assumed to carry a body; an empty module list or a
                    // first module without articles leaves the previous article and thumbnail as
                    // they were.
                    val weatherVideoForecastModule: ArrayList<ItemModule>? = response.body()!!.modules
                    if (weatherVideoForecastModule != null && weatherVideoForecastModule.size > 0) {
                        val videoModule: ItemModule = weatherVideoForecastModule[0]
                        if (videoModule.hasArticles()) {
                            // Only the first article is used, and setting it is what lets onClick
                            // start playback.
                            videoArticle = videoModule.items[0]
                            viewModel.setArticle(videoArticle)
                            binding.articleImage.setImageURI(videoArticle!!.thumbnailImageURL)
                        }
                    }
                } else {
                    // Failures are only logged; the row keeps whatever it already showed.
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
            }

            override fun onFailure(call: Call<NavigationMenuModule?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
            }
        })
    }

    /**
     * Clearing the reference makes later pause, resume and state queries see no player; the next
     * tap creates a new one.
     */
    fun stopVideo() {
        if (nbcVideoLayout != null) {
            nbcVideoLayout!!.stopVideo()
            nbcVideoLayout = null
        }
    }

    /**
     * onPause is called before pauseVideo; returns true only when a player existed to pause.
     */
    fun pauseVideo(): Boolean {
        if (nbcVideoLayout != null) {
            nbcVideoLayout!!.onPause()
            nbcVideoLayout!!.pauseVideo()
            return true
        }
        return false
    }

    fun resumeVideo() {
        if (nbcVideoLayout != null) {
            nbcVideoLayout!!.resumeVideo()
        }
    }

    override fun onClick(v: View) {
        val context: Context = v.context
        // Taps are ignored until an article has loaded.
        if (v.id == R.id.article_image && videoArticle != null) {
            // Removes the previous player first so the container holds only the new one.
            binding.weatherForecastVideoLayout.removeView(nbcVideoLayout)
            prepareVideoPlayer(context)
            if (!NetworkUtils.isNetworkConnected(context)) {
                // Gives the new player a null video, the same call made when the request fails,
                // then shows the no-connection message.
                nbcVideoLayout?.playVideo(null)
                Toast.makeToast(context, context.resources.getString(R.string.no_internet_connection))
            } else {
                downloadVideoContent()
            }
        }
    }

    private fun prepareVideoPlayer(context: Context) {
        // A new player is built on each tap; registering this holder as its listener routes
        // full-screen changes to onVideoModeChange, and the progress indicator shows until a video
        // arrives.
        nbcVideoLayout = NbcVideoLayout(context)
        if (nbcVideoLayout != null) {
            nbcVideoLayout!!.setVideoModeChangeListener(this)
            nbcVideoLayout!!.setArticle(videoArticle)
            nbcVideoLayout!!.setIsFromWeatherForecast(true)
            binding.weatherForecastVideoLayout.addView(nbcVideoLayout)
            nbcVideoLayout!!.showProgress()
        }
    }

    private fun downloadVideoContent() {
        // onClick only reaches here with videoArticle set, so its extId is available.
        ApiClient.videoApiService.getVideo(videoArticle!!.extId).enqueue(object : retrofit2.Callback<Video?> {
            override fun onResponse(call: Call<Video?>, response: Response<Video?>) {
                if (response.isSuccessful()) {
                    // The player may have been stopped and cleared while the request was in
                    // flight, so it is checked again here.
                    if (nbcVideoLayout != null) {
                        nbcVideoLayout!!.playVideo(response.body())
                    }
                } else {
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
            }

            override fun onFailure(call: Call<Video?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                if (nbcVideoLayout != null) {
                    nbcVideoLayout!!.playVideo(null)
                }
            }
        })
    }

    override fun onVideoModeChange(isFullScreen: Boolean) {
        // The cast assumes the video container sits in a RelativeLayout.
        val videoLayoutParams: RelativeLayout.LayoutParams = binding.weatherForecastVideoLayout.getLayoutParams() as RelativeLayout.LayoutParams
        // In full screen the margins are zeroed, the row takes the device height, the headline is
        // hidden and the parent list cannot scroll, so the row stays in place.
        if (isFullScreen) {
            videoLayoutParams.setMargins(0, 0, 0, 0)
            videoLayoutParams.marginStart = 0
            videoLayoutParams.marginEnd = 0
            binding.root.getLayoutParams().height = DeviceInfo.getDeviceHeight()
            binding.root.requestLayout()
            binding.weatherForecastVideoHeadline.setVisibility(View.GONE)
            (recyclerView.getLayoutManager() as CustomLinearLayoutManager).setScrollEnabled(false)
        } else {
            binding.root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT
            binding.root.requestLayout()
            binding.weatherForecastVideoHeadline.setVisibility(View.VISIBLE)
            // The value 14 goes through getValuesInPixel, and both the plain and start/end margins
            // are set because they are resolved separately for right-to-left layouts.
            val margin: Int = DeviceInfo.getValuesInPixel(14)
            videoLayoutParams.setMargins(margin, margin, margin, margin)
            videoLayoutParams.marginStart = margin
            videoLayoutParams.marginEnd = margin
            (recyclerView.getLayoutManager() as CustomLinearLayoutManager).setScrollEnabled(true)
        }
        // Reassigning the params applies the changed margins.
        binding.weatherForecastVideoLayout.setLayoutParams(videoLayoutParams)
    }

    fun exitFullScreen() {
        if (nbcVideoLayout != null) {
            nbcVideoLayout!!.exitFullScreen()
        }
    }

    fun isFullScreen(): Boolean {
        return if (nbcVideoLayout != null) {
            nbcVideoLayout!!.isFullscreen
        } else false
    }

    /**
     * True when a player exists and is playing, paused or showing an ad, so a paused video also
     * counts.
     */
    fun isPlaying(): Boolean {
        return (nbcVideoLayout != null && nbcVideoLayout!!.isPlaying()
                || nbcVideoLayout != null && nbcVideoLayout!!.isPaused()
                || nbcVideoLayout != null && nbcVideoLayout!!.isAdPlaying())
    }
}
