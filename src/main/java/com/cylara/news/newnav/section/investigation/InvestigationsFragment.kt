/*
 * Shows one navigation section's modules as a list and offers a popup for submitting tips by email
 * or phone. The section comes from the fragment arguments and is handed to the view model.
 * loadData asks the view model to load the data, and the observer sends each SUCCESS result to
 * onDataLoaded and each ERROR result to onError. Both of those switch progressiveLayout between
 * its states and stop the swipe refresh. On tablets, scrolling compares the toolbar's bottom edge
 * with a position reported by the adapter. The app title flag and the submit-tip menu flag live in
 * the view model, and onPrepareOptionsMenu reads the menu flag after invalidateOptionsMenu.
 */
package com.cylara.news.newnav.section.investigation

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.Resource
import com.cylara.news.data.Status
import com.cylara.news.fragment.NbcDialogFragment
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.newnav.section.SectionFragment
import com.cylara.news.other.Launcher
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.NetworkUtils

import java.util.ArrayList

class InvestigationsFragment : SectionFragment(), View.OnClickListener,
        NbcDialogFragment.OnDialogResultListener {

    /**
     * Built on first access, and this is also the only place `section` is assigned. Code that
     * reads `section` therefore needs `viewModel` to have been touched first, which onViewCreated
     * does on its first line.
     */
    private val viewModel : InvestigationsViewModel by lazy {
        // Throws if the arguments lack the section; newInstance is what puts it there.
        val section = arguments?.getParcelable<NewsSection>(ARGS_SECTION)!!
        this.section = section
        val factory = InvestigationsViewModel.Factory(section = section)
        ViewModelProvider(this, factory).get(InvestigationsViewModel::class.java)
    }
    private var adapter: SectionAdapter? = null
    private var navigationMenuModule: NavigationMenuModule? = null
    private lateinit var section: NewsSection
    private lateinit var submitTipPopupWindow: PopupWindow

    companion object {
        private const val ARGS_SECTION = "section"

        @JvmStatic
        fun newInstance(navigationMenu: NavigationMenu) : InvestigationsFragment {
            val fragment = InvestigationsFragment()
            val args = Bundle()
            args.putParcelable(ARGS_SECTION, NewsSection.from(navigationMenu))
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so results arriving after the view is destroyed are not
        // delivered.
        viewModel.navigationMenuModuleLiveData.observe(viewLifecycleOwner, navigationMenuModuleObserver)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(context!!.getDrawable(R.drawable.item_module_divider)!!)
        binding.sectionRecyclerView.addItemDecoration(dividerItemDecoration)
        // The scroll listener is added only on tablets, so on phones the title and submit-tip menu
        // flags never change from their view-model defaults.
        if (DeviceInfo.isDeviceATablet(activity)) {
            binding.sectionRecyclerView.addOnScrollListener(object :
                    RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    setAppTitleIfInvestigationAsHomeInScroll()
                }
            })
        }
        loadData()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The indices depend on orientation, so on tablets the already loaded module is laid out
        // again for the new orientation. It is skipped until data has arrived.
        if (DeviceInfo.isDeviceATablet(context) && navigationMenuModule != null) {
            getAdapter().setSourceItems(
                    navigationMenuModule,
                    viewModel.createDataIndices(
                            navigationMenuModule,
                            DeviceInfo.isDeviceInLandscapeOrientation()
                    ),
                    section.type
            )
        }
        // The isInitialized check is needed because reading an unassigned lateinit property
        // throws; the popup exists only after the first submit-tip tap.
        if (this::submitTipPopupWindow.isInitialized) {
            if (submitTipPopupWindow.isShowing) {
                submitTipPopupWindow.dismiss()
            }
        }
    }

    override fun getAdapter() : SectionAdapter {
        // One adapter is created on first use and then reused for every later load and rotation.
        if (adapter == null) {
            adapter = SectionAdapter(context!!)
        }
        return adapter!!
    }

    private fun getToolBarBottom() : Int {
        val rect = Rect()
        val toolBar = nbcActivity?.toolbar
        // Returns 0 when there is no activity or toolbar, or when the toolbar is not visible on
        // screen.
        return if (toolBar?.getGlobalVisibleRect(rect) == true) {
            rect.bottom
        } else {
            0
        }
    }

    private fun setAppTitleIfInvestigationAsHomeInScroll() {
        val submitTipYBranding = IntArray(2)
        // The adapter fills both slots; if the adapter is null, the array stays {0, 0} and only
        // index 1 is compared below.
        adapter?.getSubmitTipTopAndBottomFromBranding(submitTipYBranding)
        val titleHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height)

        // Example: with the toolbar bottom at 200 and index 1 at 150, the title is not yet added,
        // so it animates in and the menu is shown. A later value of 250 with the title added
        // reverses this. The view-model flags make each transition happen once instead of on every
        // scroll event.
        if (getToolBarBottom() >= submitTipYBranding[1] && !viewModel.isAppTitleAdded) {
            nbcActivity?.toolbar?.animateToolbarTitle(titleHeight, 0, false)
            viewModel.isAppTitleAdded = true
            viewModel.showSubmitTipMenu = true
            activity?.invalidateOptionsMenu()
        } else if (getToolBarBottom() <= submitTipYBranding[1] && viewModel.isAppTitleAdded) {
            nbcActivity?.toolbar?.animateToolbarTitle(0, titleHeight, false)
            viewModel.isAppTitleAdded = false
            viewModel.showSubmitTipMenu = false
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items other contributors may have added, so only this fragment's
        // menu shows.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_investigations, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val menuItem = menu.findItem(R.id.action_submit_tip)
        // The visibility is set again on each invalidateOptionsMenu call made by the scroll
        // handler.
        menuItem.isVisible = viewModel.showSubmitTipMenu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_submit_tip -> {
                // The menu item uses an action view, and the popup is anchored to the view with
                // the same id inside that layout.
                val view = item.actionView.findViewById<View>(R.id.action_submit_tip)
                AnalyticsManager.getInstance().trackAction("submit tip tap", "investigations submit tip")

                // The popup is built lazily on the first tap and reused afterwards.
                if (!this::submitTipPopupWindow.isInitialized) {
                    initializePopupWindow()
                }
                submitTipPopupWindow.showAsDropDown(view)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initializePopupWindow() {
        val layout: View = LayoutInflater.from(activity!!).inflate(R.layout.submit_text_pop_up_view, null, false)
        val divider: View = layout.findViewById(R.id.submit_tip_divider)
        val sendEmailButton: View = layout.findViewById(R.id.send_email_button)
        val callButton: View = layout.findViewById(R.id.call_button)
        // The email target depends on the app flavor: a string resource for Telemundo, otherwise
        // the current section's email contact. onClick makes the same choice.
        val emailId : String = if (NbcNews.isTelemundo()) {
            getString(R.string.submit_tip_mail_link)
        } else {
            NavigationManager.getInstance().section.emailContact
        }
        // A missing contact hides its button together with the divider, so the divider shows only
        // when both the email and the phone are present.
        if (emailId.isEmpty()) {
            divider.visibility = View.GONE
            sendEmailButton.visibility = View.GONE
        }
        if (NavigationManager.getInstance().section.phoneContact.isNullOrEmpty()) {
            divider.visibility = View.GONE
            callButton.visibility = View.GONE
        }

        sendEmailButton.setOnClickListener(this)
        callButton.setOnClickListener(this)

        submitTipPopupWindow = PopupWindow(activity!!)
        submitTipPopupWindow.contentView = layout
        submitTipPopupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        submitTipPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        // A background drawable is set because PopupWindow needs one for outside touches to
        // dismiss it on older Android versions; it is transparent so the layout's own look shows.
        submitTipPopupWindow.setBackgroundDrawable(colorDrawable)
        submitTipPopupWindow.isOutsideTouchable = true
        submitTipPopupWindow.isFocusable = true
    }

    override fun onClick(v: View) {
        when(v.id) {
            // On Telemundo the mail link is opened as a URI with ACTION_VIEW; otherwise a mail
            // activity is launched with the section's address and subject.
            R.id.send_email_button -> {
                if (NbcNews.isTelemundo()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.submit_tip_mail_link)))
                    startActivity(intent)
                } else {
                    Launcher.launchMailActivity(nbcActivity,
                            NavigationManager.getInstance().section.emailContact,
                            getString(R.string.submit_tip_mail_subject_string))
                }
                AnalyticsManager.getInstance().trackAction("investigations submit tip", "submit tip email tap")
            }
            R.id.call_button -> {
                AnalyticsManager.getInstance().trackAction("investigations submit tip", "submit tip phone tap")
                // The phone number goes to the confirmation dialog as its message, and this
                // fragment is the result listener, although onResult ignores the answer.
                val dialogFragment = NbcDialogFragment()
                val arguments = Bundle()
                arguments.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_SUBMIT_TIP_CALL_DIALOG)
                arguments.putString(NbcDialogFragment.MESSAGE, NavigationManager.getInstance().section.phoneContact)
                dialogFragment.arguments = arguments
                dialogFragment.setOnDialogResultListener(this)
                val fragmentManager = activity?.supportFragmentManager
                // The dialog is shown only while an activity is attached; otherwise the tap does
                // nothing past the analytics event.
                fragmentManager?.let {
                    dialogFragment.show(it, dialogFragment.toString())
                }
            }
        }
    }

    override fun onItemClick(item: ItemModule?, contentItem: Article?) {
        // An article takes precedence: it opens its detail screen. A module with no article opens
        // as a stand-alone section, and when both are null nothing happens.
        if (contentItem != null) {
            Launcher.launchDetailActivityForArticle(nbcActivity, section.id, contentItem)
        } else if (item != null) {
            Launcher.launchStandAloneSection(nbcActivity, item)
        }
    }

    override fun track() {
        AnalyticsManager.Companion.getInstance().trackInvestigationsLandingPageView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the articles cached under this section's id in onDataLoaded.
        global.removeArticles(section.id)
    }

    override fun onRetry() {
        loadData()
    }

    override fun refresh() {
        loadData()
    }

    override fun onRefresh() {
        loadData()
    }

    private fun loadData() {
        // When offline, no request is made and the load is handled as a failure, so the current
        // screen stays during a pull-to-refresh and the error view is shown otherwise.
        if (!NetworkUtils.isNetworkConnected(context)) {
            onError()
            return
        }
        // The full loading view is skipped during a pull-to-refresh because the swipe indicator
        // already shows progress.
        if (!binding.swipeRefreshLayout.isRefreshing) {
            binding.progressiveLayout.showLoading()
        }
        viewModel.loadData()
    }

    private val navigationMenuModuleObserver: Observer<Resource<NavigationMenuModule>?> =
        Observer { apiResponse ->
            if (apiResponse?.status == Status.SUCCESS) {
                // Any other status, and a null resource, is ignored, so an intermediate loading
                // result leaves the screen as it is.
                this@InvestigationsFragment.onDataLoaded(apiResponse.data, viewModel.createDataIndices(
                        apiResponse.data,
                        DeviceInfo.isDeviceInLandscapeOrientation()
                ))
            } else if ((apiResponse?.status ?: null) == Status.ERROR) {
                this@InvestigationsFragment.onError()
            }
        }

    private fun onDataLoaded(
            module: NavigationMenuModule?,
            dataIndexes: ArrayList<SectionAdapter.DataIndex>
    ) {
        // Results can arrive while the fragment is detached, and the bindings and resources used
        // below would not be available then.
        if (!isAdded) {
            return
        }

        if (module == null) {
            onError()
            return
        }

        navigationMenuModule = module
        global.putArticles(section.id, navigationMenuModule)
        val adapter = getAdapter()
        // The adapter returns the number of items it loaded; zero means the module held nothing to
        // show.
        val nothingLoaded = adapter.setSourceItems(
                navigationMenuModule, dataIndexes, section.type
        ) == 0

        if (nothingLoaded) {
            binding.progressiveLayout.showErrorMessage(R.string.info_no_content)
        } else {
            binding.progressiveLayout.showContent()
            // The page view is tracked only when content is actually shown.
            track()
        }

        // Every path that reaches this point stops the swipe indicator, whether content or the
        // empty message is showing.
        binding.swipeRefreshLayout.isRefreshing = false
    }

    private fun onError() {
        // During a pull-to-refresh the current list stays visible and only the indicator stops;
        // otherwise the error view replaces the content.
        if (!binding.swipeRefreshLayout.isRefreshing) {
            binding.progressiveLayout.showErrorMessage("")
        }
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun allowsAd(): Boolean {
        // Ads are turned off for this section, so loadAd has nothing to load.
        return false
    }

    override fun loadAd() {
        // do nothing.
    }

    override fun onResult(callerId: Int, response: Boolean, argument: Any?) {
        // do nothing.
    }
}
