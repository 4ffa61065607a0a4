package com.cylara.news.tve.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.cylara.news.R
import com.cylara.news.data.Resource
import com.cylara.news.data.Status
import com.cylara.news.databinding.FragmentTveScheduleBinding
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.model.tve.TvSchedule
import com.cylara.news.newnav.section.topstories.LiveStreamingVideoViewModel
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.ProgressiveFrameLayout

/**
 * The TV schedule of the station being watched: a condensed list of four shows with a "view all"
 * row under the live TV player, or the full day on its own screen. The schedule is loaded again
 * whenever the call sign in the shared TveScheduleViewModel changes.
 */
class TveScheduleFragment : NbcFragment(), ProgressiveFrameLayout.OnRetryListener {
    companion object {
        private const val ARG_SHOW_FULL_SCHEDULE = "show_full_schedule"
        private const val ARG_SHOW_UNAUTHENTICATED_AD = "show_unauthenticated_ad"

        /**
         * @param showUnAuthenticatedAd true while the free live stream plays to a viewer who is
         * not signed in; the schedule then carries a non-interactive ad.
         */
        @JvmStatic
        fun newInstance(showFullSchedule: Boolean, showUnAuthenticatedAd: Boolean = false): TveScheduleFragment {
            return TveScheduleFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_SHOW_FULL_SCHEDULE, showFullSchedule)
                    putBoolean(ARG_SHOW_UNAUTHENTICATED_AD, showUnAuthenticatedAd)
                }
            }
        }
    }

    private lateinit var tveScheduleViewModel: TveScheduleViewModel
    private lateinit var binding: FragmentTveScheduleBinding
    private var showFullSchedule = false
    private var showUnAuthenticatedAd = false

    /**
     * Lazy because the flags are read from the arguments in onCreate.
     */
    private val adapter by lazy { TveScheduleAdapter(context!!, showFullSchedule, showUnAuthenticatedAd) }

    private val lcbArticleViewModel by lazy {
        ViewModelProvider(activity!!)[LiveStreamingVideoViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments read as false for both flags.
        showFullSchedule = arguments?.getBoolean(ARG_SHOW_FULL_SCHEDULE) == true
        showUnAuthenticatedAd = arguments?.getBoolean(ARG_SHOW_UNAUTHENTICATED_AD) == true
        // Scoped to the activity, so the call sign set by the live TV player reaches this list.
        tveScheduleViewModel = ViewModelProvider(activity!!)[TveScheduleViewModel::class.java]
        // Both schedule fragments write this activity-scoped flag, so it holds the value of the
        // last one created.
        tveScheduleViewModel.showFullSchedule = showFullSchedule
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_tve_schedule, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the full schedule shows a loading state; the condensed list stays plain content
        // inside the live TV screen.
        if (showFullSchedule) {
            // The full schedule waits in the loading state until the first result.
            binding.progressiveLayout.showLoading()
        } else {
            binding.progressiveLayout.showContent()
            // The condensed list scrolls with the live TV screen around it.
            binding.tvScheduleList.isNestedScrollingEnabled = false
        }
        binding.progressiveLayout.setOnRetryListener(this)
        binding.tvScheduleList.layoutManager = LinearLayoutManager(context)
        binding.tvScheduleList.adapter = adapter

        // Delivers the stored call sign at once, and every later change of station.
        tveScheduleViewModel.callSignLiveData.observe(viewLifecycleOwner, callSignObserver)
        // With no call sign stored yet, the schedule is loaded here without waiting for a station
        // change.
        if (tveScheduleViewModel.callSignLiveData.value == null) {
            loadTvSchedules()
        }

        // Only the ad-carrying list needs the free stream's end, so the shared
        // LiveStreamingVideoViewModel is created only here.
        if (showUnAuthenticatedAd) {
            lcbArticleViewModel.isFreeLiveStreamFinished.observe(viewLifecycleOwner, freeLiveStreamFinishedObserver)
        }
    }

    /**
     * The value itself is ignored; refreshTvSchedules reads the call sign from the view model.
     */
    private val callSignObserver = Observer<String?> { loadTvSchedules() }

    /**
     * The ad belongs to the free live stream, so it goes once that stream is over.
     */
    private val freeLiveStreamFinishedObserver = Observer<Boolean?> { isFinished ->
        if (isFinished == true) {
            adapter.removeAd()
        }
    }

    private val tvSchedulesObserver = Observer<Resource<Array<TvSchedule>>?> { resource ->
        if (resource == null) return@Observer
        when (resource.status) {
            Status.LOADING -> {
                // Schedules already shown stay visible while a new call sign's schedule loads.
                if (showFullSchedule && adapter.itemCount == 0) {
                    binding.progressiveLayout.showLoading()
                }
            }
            Status.SUCCESS -> {
                val tvSchedules = resource.data
                // An empty result keeps the items already in the adapter; only the full schedule
                // says there is no content.
                if (tvSchedules.isNullOrEmpty()) {
                    if (showFullSchedule) {
                        binding.progressiveLayout.showMessage(R.string.info_no_content)
                    }
                } else {
                    binding.progressiveLayout.showContent()
                    adapter.setSourceItems(tvSchedules)
                }
            }
            Status.ERROR -> {
                // Logged for both lists; the condensed list shows nothing for the error.
                NbcErrorResponseCaller.logError("", resource.error)
                if (showFullSchedule) {
                    binding.progressiveLayout.showErrorMessage(R.string.data_error_msg)
                }
            }
            else -> {
            }
        }
    }

    private fun loadTvSchedules() {
        // Offline, the full schedule stops with a message; the condensed list stays quiet.
        if (!NetworkUtils.isNetworkConnected(context)) {
            if (showFullSchedule) {
                binding.progressiveLayout.showErrorMessage(R.string.no_internet_connection)
            }
            return
        }
        // Each load observes a new LiveData, and every observer ends with the view's lifecycle.
        tveScheduleViewModel.refreshTvSchedules().observe(viewLifecycleOwner, tvSchedulesObserver)
    }

    override fun onRetry() {
        // Loading shows first; if offline, loadTvSchedules replaces it with the no-connection
        // message.
        binding.progressiveLayout.showLoading()
        loadTvSchedules()
    }
}
