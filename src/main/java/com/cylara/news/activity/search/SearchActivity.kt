/*
 * Runs a search screen where the user types a query and submits it with the search icon, a tap
 * routed through onClick, or the keyboard's search action. A submitted query starts page 1 of a
 * Retrofit request. Each response either replaces or extends the adapter's list and updates the
 * count label, bottom padding, nested scrolling and the show-more button. The fields query,
 * currentPage and currentResultsSize are shared between startSearch and the response callbacks,
 * and query must be set by a new search before any page request, because the URL is built with
 * query!!. Tapping a result fetches that article and passes the outcome to the activity's
 * onSuccess or onFailure.
 */
package com.cylara.news.activity.search

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.appbar.AppBarLayout
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.adapter.SearchResultsAdapter
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.ActivitySearchNativeBinding
import com.cylara.news.enums.PushFailureType
import com.cylara.news.model.PushResult
import com.cylara.news.model.search.SearchResultsResponse
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.UrlHelper
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.StringUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity itself is the listener for text changes, clicks, focus, the keyboard action and
 * result taps, and registers itself on the views in onCreate.
 */
class SearchActivity : NbcActivity(), TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
    TextView.OnEditorActionListener, SearchResultsAdapter.SearchResultClickListener {

    /**
     * Created on first use, and shared by new searches and article loading.
     */
    private val progressDialog: ProgressDialog by lazy { ProgressDialog(this) }
    private val resultsAdapter: SearchResultsAdapter by lazy { SearchResultsAdapter() }
    private lateinit var binding: ActivitySearchNativeBinding
    /**
     * Stays 0 until the first new search sets it to 1; show-more adds one, and a failed page
     * request takes it back.
     */
    private var currentPage = 0
    /**
     * Null until setSearchQuery runs on the first submitted search.
     */
    private var query: String? = null
    /**
     * Comes from the intent extra set by getIntent; while it is null, no search analytics are
     * sent.
     */
    private var actionModule: String? = null
    /**
     * Set back to 0 when a new search's results arrive, and incremented on each article tap.
     */
    private var analyticsClicks = 0

    // resultsSize depends on the result size from the sum of all the paginations
    private var currentResultsSize = 0

    // -- LISTENERS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = setContentViewBinding(R.layout.activity_search_native, 0)
        showHomeButton()
        toolbar?.setTitle(getString(R.string.search_title))
        actionModule = intent.getStringExtra(ARGS_ACTION_MODULE)
        binding.let {
            // Matches the toolbar's elevation, or uses 0 when there is no toolbar.
            it.searchBar.elevation = toolbar?.elevation ?: 0f
            it.searchIcon.setOnClickListener(this)
            it.searchText.setOnFocusChangeListener(this)
            it.searchText.addTextChangedListener(this)
            it.searchText.setOnEditorActionListener(this)
            it.searchClear.setOnClickListener(this)
            // Sets the first state of the clear button; afterTextChanged keeps it in step after
            // that.
            it.searchClear.visibility = if (it.searchText.text.isNullOrEmpty()) View.GONE else View.VISIBLE

            // Init list
            it.searchResults.layoutManager = LinearLayoutManager(this)
            it.searchResults.itemAnimator = DefaultItemAnimator()
            it.searchResults.adapter = resultsAdapter
            // The adapter starts empty here, so nested scrolling is off until a response turns it
            // on.
            it.searchResults.isNestedScrollingEnabled = (resultsAdapter.currentResultSize > 0)

            val params = it.appBar.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = AppBarLayout.Behavior()
            // Stops the app bar from being dragged while there are no results to scroll.
            behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return resultsAdapter.currentResultSize > 0
                }
            })
            params.behavior = behavior
            // Posted so focus is requested after the current layout pass; the focus change then
            // shows the keyboard through onFocusChange.
            toolbar?.post { it.searchText.requestFocus() }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        binding.searchClear.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun getInputMethodManager(): InputMethodManager {
        return getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onResume() {
        super.onResume()
        // listen to clicks on the search results
        resultsAdapter.setResultClickListener(this)
        // keep the keyboard hidden unless the search field has focus
        binding.let {
            // A field that is already focused keeps its keyboard, for example after returning from
            // another screen.
            if (!it.searchText.hasFocus()) {
                getInputMethodManager().hideSoftInputFromWindow(it.searchText.windowToken, 0)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Detached while paused so taps on results are not handled when the activity is not in
        // front.
        resultsAdapter.setResultClickListener(null)
    }

    private fun startSearch(isNewSearch: Boolean) {
        if (isNewSearch) {
            // a new query starts counting results from the first page again
            currentResultsSize = 0
            // Must run before sendSearchRequest, which builds the URL from query.
            setSearchQuery()
            currentPage = 1
        } else {
            // For example, after page 1 a show-more tap asks for page 2; if that fails, the
            // callbacks set it back to 1 so a retry asks for the same page.
            currentPage++
        }
        sendSearchRequest(isNewSearch)
    }

    private fun sendSearchRequest(isNewSearch: Boolean) {
        if (isNewSearch) {
            // Analytics are sent only when both the module and the query are non-null.
            actionModule?.let { module ->
                query?.let { query ->
                    AnalyticsManager.getInstance()
                        .trackSearchAction("internal search submit", module, query)
                }
            }
            showLoadingDialog(getString(R.string.search_please_wait))
        }
        val url = UrlHelper.getSearchUrl(query!!, currentPage)
        val caller: Call<SearchResultsResponse> =
            ApiClient.nbcApiService.getArticleSearchResponseFromUrl(url)
        caller.enqueue(object : Callback<SearchResultsResponse> {
            override fun onResponse(call: Call<SearchResultsResponse>, response: Response<SearchResultsResponse>) {
                val searchResponse = response.body()
                if (response.isSuccessful && searchResponse != null) {
                    val metaData = searchResponse.metaData
                    val results = searchResponse.results
                    if (metaData != null && results != null) {
                        var totalResults = metaData.totalResults
                        currentResultsSize += results.size
                        // We should not paginate if total results are not more than the current amount of results
                        // we should also not paginate if the page returned fewer than 10 results
                        val canPaginate = (currentResultsSize < totalResults) && (results.size >= 10)
                        if (!canPaginate) {
                            // When no more pages can load, the count label shows the number of
                            // results actually loaded instead of the server total.
                            totalResults = currentResultsSize.toLong()
                        }
                        if (isNewSearch) {
                            analyticsClicks = 0
                            resultsAdapter.setNewData(results)

                            // only apply padding when we have results, otherwise, hide the total results count
                            val padding = if (totalResults > 0) {
                                binding.searchResultsCount.visibility = View.VISIBLE
                                binding.searchResults.clipToPadding = false
                                resources.getDimension(R.dimen.search_results_total_height).toInt()
                            } else {
                                binding.searchResultsCount.visibility = View.GONE
                                0
                            }
                            binding.searchResults.setPaddingRelative(
                                0,
                                0,
                                0,
                                padding,
                            )
                        } else {
                            resultsAdapter.showMoreResults(results)
                        }
                        // A later page request has totalResults > 0 here, so a new search is the
                        // only one that can turn nested scrolling off.
                        binding.searchResults.isNestedScrollingEnabled = (totalResults > 0)
                        binding.searchResultsCount.text = getString(R.string.search_results_count, totalResults)
                        resultsAdapter.setShowMoreButtonIsVisible(canPaginate)
                        hideLoadingDialog()
                        return
                    }
                }
                // Reached for a non-successful response, a null body, or missing metadata or
                // results.
                NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                if (!isNewSearch) currentPage--
                showErrorDialog(null)
            }

            override fun onFailure(call: Call<SearchResultsResponse>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                if (!isNewSearch) currentPage--
                showErrorDialog(null)
            }
        })
    }

    // -- PRIVATE METHOD

    private fun showErrorDialog(errorMessage: String?) {
        // Every error path ends here, so the loading dialog never stays on screen after a failed
        // request.
        hideLoadingDialog()
    }

    private fun setSearchQuery() {
        val q = binding.searchText.text.toString()

        // eliminate the whitespaces in the string, a blank input becomes an empty query
        val trimmedQuery: String = StringUtils.removeWhiteSpaces(q)
        // A query made only of whitespace becomes empty; any other text is kept as typed, with its
        // spaces. For example, "   " becomes "", while " news " stays " news ".
        query = if (trimmedQuery.isEmpty()) "" else q
    }

    private fun showLoadingDialog(message: String) {
        // Not cancelable, so the user cannot dismiss it while a request is running; show is
        // skipped if it is already visible.
        progressDialog.setCancelable(false)
        progressDialog.setMessage(message)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    private fun hideLoadingDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    override fun onClick(v: View) {
        binding.let {
            when (v.id) {
                // The search text id is here because onEditorAction passes the text field into
                // onClick. Blank input only switches to the empty background and sends no request.
                R.id.search_icon, R.id.search_text -> {
                    val parent = it.searchText.parent as View
                    if (StringUtils.removeWhiteSpaces(it.searchText.text.toString()).isEmpty()) {
                        parent.background = ContextCompat.getDrawable(this, R.drawable.search_edit_text_empty_bg_search)
                    } else {
                        if (it.searchText.hasFocus()) {
                            getInputMethodManager().hideSoftInputFromWindow(it.searchText.windowToken, 0)
                        }
                        parent.background = ContextCompat.getDrawable(this, R.drawable.search_edit_text_bg)
                        startSearch(true)
                    }
                }
                R.id.search_clear -> {
                    it.searchText.setText("")
                    // Toggles focus: a focused field loses it, which hides the keyboard through
                    // onFocusChange, and an unfocused field gains it.
                    if (it.searchText.hasFocus()) it.searchText.clearFocus() else it.searchText.requestFocus()
                }
            }
        }
    }

    // -- SearchResultClickListener

    override fun onArticleClicked(articleId: Long) {
        analyticsClicks++
        showLoadingDialog(getString(R.string.loading))
        // All three callbacks hide the dialog first; both failure variants report NETWORK_ERROR
        // with the article id.
        ArticleUtils.fetchContentFromNetwork(articleId.toString(), object : ArticleUtils.ArticleUtilsListener {
                override fun onSuccess(pushResult: PushResult) {
                    hideLoadingDialog()
                    this@SearchActivity.onSuccess(pushResult)
                }

                override fun onFailure(response: Throwable?) {
                    hideLoadingDialog()
                    this@SearchActivity.onFailure(PushFailureType.NETWORK_ERROR, articleId.toString())
                    }

                override fun onFailure(response: Response<*>) {
                    hideLoadingDialog()
                    this@SearchActivity.onFailure(PushFailureType.NETWORK_ERROR, articleId.toString())
                    }
            }
        )
    }

    override fun onShowMoreClicked() {
        // Fetches the next page and appends it through showMoreResults.
        startSearch(false)
    }

    /**
     * Together with focusTime, records the most recent focus gain so that a focus loss right after
     * it can be undone.
     */
    private var focusTarget: View? = null
    private var focusTime: Long = 0

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (view.id == R.id.search_text) {
            val currentTime = System.currentTimeMillis()
            val timeDelta = currentTime - focusTime
            if (hasFocus) {
                // Gains within 300 ms of the recorded one do not move focusTime, but they still
                // show the keyboard below.
                if (timeDelta > MIN_DELTA) {
                    focusTime = currentTime
                    focusTarget = view
                }
            } else {
                // Example: focus is gained at t=1000 and lost at t=1200; the delta is 200 ≤ 300,
                // so focus is restored and the keyboard stays. If it is lost at t=1400, the
                // keyboard is hidden.
                if (timeDelta <= MIN_DELTA && view === focusTarget) {
                    // Posted so the new request runs after the current focus change has finished.
                    view.post { focusTarget!!.requestFocus() }
                    return
                }
            }
            if (hasFocus) {
                getInputMethodManager().showSoftInput(binding.searchText, 0)
            } else {
                getInputMethodManager().hideSoftInputFromWindow(binding.searchText.windowToken, 0)
            }
        }
    }

    // keyboard search button click action
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the search action; any other action returns false and gets the
        // default handling.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH) && (view.id == R.id.search_text)) {
            onClick(view)
            return true
        }
        return false
    }

    companion object {
        private const val ARGS_ACTION_MODULE = "args_action_module"
        /**
         * The window in milliseconds used by onFocusChange.
         */
        private const val MIN_DELTA = 300

        /**
         * Puts actionModule in the extra that onCreate reads, so callers that start the screen
         * this way get search analytics.
         */
        fun getIntent(context: Context, actionModule: String): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra(ARGS_ACTION_MODULE, actionModule)
            return intent
        }
    }
}
