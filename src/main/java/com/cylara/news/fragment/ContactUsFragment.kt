/*
 * Shows contact or about items for one navigation menu in a staggered grid and loads them from the
 * API using the menu's location. newInstance stores the menu in the arguments, onCreate reads it
 * back, onCreateView builds the hidden grid, and onViewCreated starts the first load;
 * pull-to-refresh repeats it. A response reveals the grid only when the adapter reports nonzero
 * data, and every failure stops the spinner and calls enableRetryButton. Page views and click
 * targets depend on whether the host activity is AboutUsActivity.
 */
package com.cylara.news.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cylara.news.R
import com.cylara.news.activity.AboutUsActivity
import com.cylara.news.adapter.ContactUsAdapter
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.api.ApiClient
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.NbcRecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsFragment : NbcFragment(),
        NbcRecyclerView.Adapter.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    // Constant
    private val ARGS_NAVIGATION_MENU = "args_navigation_menu"

    // Variables
    private var navigationMenu: NavigationMenu? = null

    //Views
    private lateinit var nbcRecyclerView: NbcRecyclerView
    private lateinit var adapter: ContactUsAdapter
    private lateinit var layoutManager: StaggeredGridLayoutManager

    companion object {
        fun newInstance(navigationMenu: NavigationMenu): ContactUsFragment {
            val fragment = ContactUsFragment()
            val bundle = Bundle()
            // The key is an instance property, so it is read from the new fragment; onCreate reads
            // the menu back with the same string.
            bundle.putParcelable(fragment.ARGS_NAVIGATION_MENU, navigationMenu)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            // If no arguments were set, navigationMenu stays null, and loadData and setUpAdapter
            // force-unwrap it.
            navigationMenu = arguments?.getParcelable(ARGS_NAVIGATION_MENU)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = createRootView()

        nbcRecyclerView = NbcRecyclerView(nbcActivity)

        adapter = ContactUsAdapter()
        adapter.setOnItemClickListener(this)
        layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL)
        // Replaces the span count of 2 given to the constructor: 3 columns in landscape, 2
        // otherwise.
        layoutManager.spanCount = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
        nbcRecyclerView.id = R.id.contact_us_recycler_view
        nbcRecyclerView.layoutManager = layoutManager
        // Stays hidden until setUpAdapter gets a nonzero result from the adapter.
        nbcRecyclerView.visibility = View.GONE
        // Tablets get a white background and other devices get divider_white.
        nbcRecyclerView.setBackgroundColor(getColor(if (DeviceInfo.isDeviceATablet(context!!)) R.color.white else R.color.divider_white))
        // A swipe calls onRefresh, which reruns loadData.
        nbcRecyclerView.onRefreshListener = this
        nbcRecyclerView.adapter = adapter

        rootView.addView(nbcRecyclerView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only here because loadData and its callbacks use nbcRecyclerView, which
        // onCreateView assigns.
        loadData()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The same layoutManager is kept across rotation, so only its span count is updated, for
        // example 2 to 3 when turning to landscape.
        layoutManager.spanCount = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
    }

    override fun onResume() {
        super.onResume()
        trackPage()
    }

    /**
     * Both this and onResume call trackPage, and its isAdded and userVisibleHint check decides
     * whether either call records a view.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        trackPage()
    }

    private fun trackPage() {
        if (isAdded && userVisibleHint) {
            // The same fragment is reported as the About Us page inside AboutUsActivity and as the
            // Contact Us page elsewhere.
            if (activity is AboutUsActivity) {
                AnalyticsManager.getInstance().trackAboutUsPageView()
            } else {
                AnalyticsManager.getInstance().trackContactUsPageView()
            }
        }
    }

    private fun loadData() {
        if (context == null) return
        // When offline, no request is sent, and the refresh spinner is stopped so it does not keep
        // spinning.
        if (!NetworkUtils.isNetworkConnected(context)) {
            nbcRecyclerView.setRefreshing(false)
            enableRetryButton()
            return
        }
        val apiService = ApiClient.nbcApiService
        val articlesCall = apiService.getArticles(navigationMenu!!.location)
        articlesCall.enqueue(object : Callback<NavigationMenuModule?> {
            override fun onResponse(call: Call<NavigationMenuModule?>, response: Response<NavigationMenuModule?>) {
                val navigationMenuModule = response.body()
                // The result counts as usable only with a successful status and a non-null modules
                // list; anything else is logged with the request URL.
                if (response.isSuccessful && navigationMenuModule?.modules != null) {
                    setUpAdapter(navigationMenuModule)
                } else {
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                    nbcRecyclerView.setRefreshing(false)
                    enableRetryButton()
                }
            }

            override fun onFailure(call: Call<NavigationMenuModule?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                nbcRecyclerView.setRefreshing(false)
                enableRetryButton()
            }
        })
    }

    override fun onRefresh() {
        loadData()
    }

    override fun onItemClick(value: Any) {
        // Clicks are ignored when nbcActivity is null.
        nbcActivity?.let {
            when (value) {
                is ItemModule -> {
                    // A click on an ItemModule opens AboutUsActivity with this fragment's own menu
                    // and is ignored if the menu is null.
                    val menu = navigationMenu ?: return
                    it.startActivity(AboutUsActivity.getIntent(it, menu))
                }
                is Article -> Launcher.launchBrowserActivity(it, value.bio.authorURL)
            }
        }
    }

    private fun setUpAdapter(navigationMenuModule: NavigationMenuModule) {
        // Inside AboutUsActivity the adapter gets -1 as the type; elsewhere it gets the menu's
        // type.
        val navType: Int = if (nbcActivity is AboutUsActivity) -1 else navigationMenu!!.type
        val isAdapterDataAvailable = adapter.setSourceItems(navigationMenuModule, navType)
        nbcRecyclerView.setRefreshing(false)
        // On a zero result the grid stays as it was, which is hidden on the first load, although
        // the spinner has already stopped.
        if (isAdapterDataAvailable != 0) {
            nbcRecyclerView.visibility = View.VISIBLE
        }
    }
}
