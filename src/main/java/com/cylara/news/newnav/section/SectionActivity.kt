/*
 * Shows one section screen: the section carried by the launching intent is stored in the view
 * model's LiveData, whose observer swaps in the matching fragment and sets the toolbar title. The
 * same path runs again when a new intent reaches the running activity. For section types the view
 * model accepts, a breaking news bar is wired up and fetched at creation and refreshed on each
 * refresh callback. When the activity is its task's root, back first starts the parent stack.
 */
package com.cylara.news.newnav.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.databinding.ActivitySectionBinding
import com.cylara.news.model.NavigationMenu
import com.cylara.news.other.Launcher
import com.cylara.news.view.BreakingNewsView

class SectionActivity : NbcActivity(), BreakingNewsView.OnBreakingNewsVisibilityChangeListener, Refreshable.Listener {

    private lateinit var binding: ActivitySectionBinding
    private lateinit var viewModel: SectionActivityViewModel

    /* Lifecycle */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = setContentViewBinding(R.layout.activity_section, 0)

        this.showHomeButton()

        // ViewModelProvider returns the same instance for this activity across configuration
        // changes, so the section survives rotation.
        viewModel = ViewModelProvider(this).get(SectionActivityViewModel::class.java)

        // The observer is registered before the value is set; LiveData delivers the latest value
        // once the activity is started, so the first section still reaches showSection.
        viewModel.sectionLiveData.observe(this) { section ->
            showSection(section)
        }

        // A missing extra stores null, which the view model treats as no breaking news bar and an
        // empty title.
        viewModel.sectionLiveData.value = intent?.getParcelableExtra(ARG_SECTION)

        // The check reads the section assigned above.
        if (viewModel.shouldShowBreakingNewsBar()) {
            binding.breakingNewsView.setOnBreakingNewsVisibilityChangeListener(this)
            binding.breakingNewsView.getBreakingNewsData()
        }
    }

    /* Intent handling */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)

        // Triggers the observer to replace the fragment and title; the breaking news bar setup
        // from onCreate is not repeated here.
        viewModel.sectionLiveData.value = intent?.getParcelableExtra(ARG_SECTION)
    }

    private fun showSection(section: NavigationMenu?) {
        val fragment = Launcher.getFragment(section)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commitAllowingStateLoss()

        this.toolbar?.setTitle(viewModel.getTitle())
    }

    override fun onBreakingNewsVisibilityChanged(visible: Boolean) {
        if (visible) {
            binding.breakingNewsView.show(false)
            AnalyticsManager.getInstance().trackOverlayAsAction(OverlayAction("breaking news bar"))
        } else {
            binding.breakingNewsView.hide(false)
        }
    }

    override fun onRefresh() {
        // Uses the same type check as onCreate, so only a bar that was set up gets refreshed.
        if (viewModel.shouldShowBreakingNewsBar()) {
            binding.breakingNewsView.refresh()
        }
    }

    override fun onBackPressed() {
        // With nothing below this activity in the task, the parent's stack is started first so
        // back lands on the parent instead of leaving the task.
        if (this.isTaskRoot) {
            val upIntent = NavUtils.getParentActivityIntent(this)
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent!!).startActivities()

            finish()
        }

        super.onBackPressed()
    }

    /* Builds the intent that opens a section */
    companion object {
        private const val ARG_SECTION = "section"

        fun getIntent(context: Context, navigationMenu: NavigationMenu): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            // Stored under ARG_SECTION, the key onCreate and onNewIntent read back.
            intent.putExtra(ARG_SECTION, navigationMenu)
            return intent
        }
    }

}
