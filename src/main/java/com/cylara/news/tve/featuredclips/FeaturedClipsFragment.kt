/*
 * Loads featured clips from the manifest's featured clips endpoint and shows them through
 * FeaturedClipsAdapter, in one of two modes chosen by a show-all argument. In full mode the
 * progressive layout starts on its loading state and then switches to an error, no-content or
 * content state. In preview mode it shows content from the start and failures stay silent, so an
 * empty result simply has no rows. The flag lives in a view model scoped to the host activity;
 * onCreate sets it before onViewCreated first reads it through the adapter, and retry from the
 * layout reissues the same request.
 */
package com.cylara.news.tve.featuredclips

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.cylara.news.R
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.FragmentFeaturedClipsBinding
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.ProgressiveFrameLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeaturedClipsFragment : NbcFragment(), ProgressiveFrameLayout.OnRetryListener {
    companion object {
        private const val ARG_SHOW_ALL_FEATURED_CLIPS = "show_all_featured_clips"

        /**
         * Its value becomes the show-all flag; the default false gives the preview list.
         */
        @JvmStatic
        fun newInstance(showFullSchedule: Boolean = false): FeaturedClipsFragment {
            return FeaturedClipsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_SHOW_ALL_FEATURED_CLIPS, showFullSchedule)
                }
            }
        }
    }

    private lateinit var featuredClipsViewModel: FeaturedClipsViewModel
    private lateinit var binding: FragmentFeaturedClipsBinding
    /**
     * Lazy so the adapter is built after onCreate has set the flag; the flag is read only once,
     * when the adapter is created.
     */
    private val adapter by lazy { FeaturedClipsAdapter(featuredClipsViewModel.showAllFeatureClips) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so fragments in the same activity share this view model and its
        // flag.
        featuredClipsViewModel = ViewModelProvider(activity!!).get(FeaturedClipsViewModel::class.java)
        featuredClipsViewModel.showAllFeatureClips =
            arguments?.getBoolean(ARG_SHOW_ALL_FEATURED_CLIPS) == true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_featured_clips, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (featuredClipsViewModel.showAllFeatureClips) {
            binding.progressiveLayout.showLoading()
        } else {
            binding.progressiveLayout.showContent()
        }
        binding.progressiveLayout.setOnRetryListener(this)
        binding.featuredClipsList.layoutManager = LinearLayoutManager(context)
        binding.featuredClipsList.adapter = adapter
        loadFeaturedClips()
    }

    private fun loadFeaturedClips() {
        // Without a connection only full mode stops with a message; preview mode still sends the
        // request.
        if (!NetworkUtils.isNetworkConnected(context)) {
            if (featuredClipsViewModel.showAllFeatureClips) {
                binding.progressiveLayout.showErrorMessage(R.string.no_internet_connection)
                return
            }
        }
        ApiClient.nbcApiService
            .getArticles(ManifestUtils.getInstance().manifest.tve.featuredClipsApi)
            .enqueue(object : Callback<NavigationMenuModule> {
                override fun onFailure(call: Call<NavigationMenuModule>, t: Throwable) {
                    NbcErrorResponseCaller.logError(
                        call.request().url().toString(),
                        t
                    )
                    // Preview mode logs the failure but leaves the layout as it is.
                    if (featuredClipsViewModel.showAllFeatureClips) {
                        binding.progressiveLayout.showErrorMessage("Error loading content")
                    }
                }

                override fun onResponse(
                    call: Call<NavigationMenuModule?>,
                    response: Response<NavigationMenuModule?>
                ) {
                    if (response.isSuccessful) {
                        val featuredClipsModule = response.body()
                        if (featuredClipsModule != null) {
                            val numModules = featuredClipsModule.modules?.size ?: 0
                            // Only the first module becomes the clip source; a successful response
                            // with a null body changes nothing on screen.
                            if (numModules > 0) {
                                binding.progressiveLayout.showContent()
                                adapter.setFeaturedClips(featuredClipsModule.modules!![0])
                            } else {
                                if (featuredClipsViewModel.showAllFeatureClips) {
                                    binding.progressiveLayout.showMessage(R.string.info_no_content)
                                }
                            }
                        }
                    } else {
                        NbcErrorResponseCaller.logError(
                            call.request().url().toString(),
                            response
                        )
                        if (featuredClipsViewModel.showAllFeatureClips) {
                            binding.progressiveLayout.showErrorMessage("Error loading content")
                        }
                    }
                }
            })
    }

    /**
     * Called from the progressive layout's retry control; it runs the whole load again, including
     * the network check.
     */
    override fun onRetry() {
        loadFeaturedClips()
    }
}
