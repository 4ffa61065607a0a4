/*
 * Lets the user look up a weather location by name or five-digit zip code and shows the
 * suggestions returned by a remote search endpoint; when picking home or work it also lists the
 * saved locations. The TextWatcher callbacks switch between the saved list and the results list,
 * and afterTextChanged throttles typing through a Handler and the isDoingSearch flag before
 * populatePredictiveResults filters the query and sendSearchRequest enqueues a Retrofit call. Room
 * LiveData observers keep homeLocation, workLocation and savedLocations current, and
 * checkHomeOrWork reads them to choose the bottom sheet's default type. The bottom sheet's answer
 * goes to redirectPage, which starts a location update through RoomHandler, and onUpdateFinished
 * then either finishes the activity or pops the back stack.
 */
package com.cylara.news.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.cylara.news.R
import com.cylara.news.adapter.SavedLocationListAdapter
import com.cylara.news.adapter.TwcLocationResultsAdapter
import com.cylara.news.api.ApiClient
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.RoomHandler
import com.cylara.news.data.room.TwcLocationRepository
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.City
import com.cylara.news.data.room.model.weather.LocationSuggestionWrapper
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.FragmentSearchLocationBinding
import com.cylara.news.enums.TwcLocationType
import com.cylara.news.extensions.startOngoingNotification
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.UrlHelper
import com.cylara.news.utils.LocationUtils
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.StringUtils
import com.cylara.news.viewholder.SavedLocationViewHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment is its own listener for clicks, focus, editor actions, text changes, result and
 * saved-location taps, Room callbacks and the bottom sheet, so each of those inputs is handled by
 * a method of this class.
 */
class TwcLocationSearchFragment : NbcFragment(),
    View.OnClickListener,
    View.OnFocusChangeListener,
    TextView.OnEditorActionListener,
    TwcLocationResultsAdapter.LocationSearchResultClickListener,
    SavedLocationViewHolder.LocationClickListener,
    RoomHandler.RoomInterface, TextWatcher, AddLocationBottomSheetDialogFragment.AddLocationListener {

    companion object {
        /**
         * Time in milliseconds that a keystroke waits while a search is still running before it
         * cancels that search and starts a new one.
         */
        private const val PREDICTIVE_DELAY: Long = 750
        private const val ARGS_TYPE = "TYPE"
        private const val ARGS_IS_EDIT = "IS_EDIT"
        private const val ARGS_IS_AUTO_CLOSE = "IS_AUTO_CLOSE"
        private const val BOTTOM_SHEET_FRAGMENT = "BOTTOM_SHEET_FRAGMENT"
        /**
         * These type strings are also passed to TwcLocationType.valueOf in getSavedLocationList,
         * so any type given to newInstance must match a constant name there, or valueOf throws.
         */
        private const val HOME: String = "HOME"
        private const val WORK: String = "WORK"
        private const val OTHER: String = "OTHER"
        /**
         * A query made only of digits is sent only when it has exactly this many digits.
         */
        private const val ZIP_CODE_LENGTH = 5
        /**
         * A query that is not all digits must have at least this many characters after trimming
         * before it is sent.
         */
        private const val MIN_SEARCH_QUERY_CHARS = 3
        /**
         * Window in milliseconds after focus is gained during which a focus loss on the same view
         * is undone.
         */
        private const val MIN_DELTA = 300

        /**
         * Stores the arguments in the fragment's Bundle; initViews reads them back, and a missing
         * type falls back to OTHER.
         */
        @JvmStatic
        fun newInstance(
            type: String,
            edit: Boolean,
            isAutoClose: Boolean
        ): TwcLocationSearchFragment {
            val fragment = TwcLocationSearchFragment()
            val bundle = Bundle().apply {
                putString(ARGS_TYPE, type)
                putBoolean(ARGS_IS_EDIT, edit)
                putBoolean(ARGS_IS_AUTO_CLOSE, isAutoClose)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Runs predictiveTask on the looper of the thread that built the fragment.
     */
    private val handler = Handler()
    private lateinit var binding: FragmentSearchLocationBinding
    /**
     * Last call that was enqueued; it is cancelled by the delayed task, and by clearing the text
     * when type is not home or work.
     */
    private var autoCompleteRequest: Call<LocationSuggestionWrapper?>? = null
    /**
     * True from enqueue until onResponse or onFailure. While it is true, sendSearchRequest
     * enqueues nothing and afterTextChanged delays the next search.
     */
    private var isDoingSearch = false
    /**
     * Pending delayed search; each keystroke removes it, so only the task posted for the latest
     * keystroke can run.
     */
    private var predictiveTask: Runnable? = null
    private var resultsAdapter: TwcLocationResultsAdapter? = null
    private var savedLocationAdapter: SavedLocationListAdapter? = null
    /**
     * Together with focusTime, lets onFocusChange spot a focus loss that comes right after a gain.
     */
    private var focusTarget: View? = null
    private var focusTime: Long = 0
    private var type: String? = null
    private var isEdit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_search_location,container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nbcActivity?.toolbar?.setNavigationIcon(R.drawable.ic_back_arrow_location_search)
        initViews()
    }

    private val isAutoClose: Boolean
        get() = arguments?.getBoolean(ARGS_IS_AUTO_CLOSE) ?: false

    /**
     * Focus is requested again on every resume, and the keyboard is shown only if the request
     * actually gave the field focus.
     */
    override fun onResume() {
        super.onResume()
        binding.searchText.requestFocus()
        if (binding.searchText.hasFocus()) {
            val imm = nbcActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.searchText, 0)
        }
    }

    private fun initViews() {
        // Type and edit flag must be read before updateToolbarTitle and setupList, which both
        // branch on them.
        arguments?.let { bundle ->
            type = bundle.getString(ARGS_TYPE, OTHER)
            isEdit = bundle.getBoolean(ARGS_IS_EDIT, false)
        }

        val nbcRoomDatabase: NbcRoomDatabase = NbcRoomDatabase.getInstance()
        val locationDao: LocationDao = nbcRoomDatabase.locationDao()
        // Observers are tied to the fragment's lifecycle and keep homeLocation and workLocation
        // current for checkHomeOrWork.
        locationDao.homeLocation.observe(this, homeLocationObserver)
        locationDao.workLocation.observe(this, workLocationObserver)
        updateToolbarTitle()
        setupList()
        binding.searchIcon.setOnClickListener(this)
        binding.searchClear.setOnClickListener(this)
        binding.searchText.onFocusChangeListener = this
        binding.searchText.setOnEditorActionListener(this)
        binding.searchText.addTextChangedListener(this)
        val repository = TwcLocationRepository()
        repository.isStoredLocationsFull().observe(this, { condition: Boolean? ->
            isLocationLimitReached = condition!!
        })
    }

    /**
     * Created on first use in redirectPage, with this fragment as its RoomInterface.
     */
    private val roomHandler: RoomHandler by lazy {
        RoomHandler(this)
    }

    private val locationUtils: LocationUtils by lazy {
        LocationUtils.getInstance()
    }

    private val homeLocationObserver = Observer<TwcLocation> { location ->
        homeLocation = location
    }
    private val workLocationObserver = Observer<TwcLocation> { location ->
        workLocation = location
    }

    /**
     * For home or work the saved list is shown here, but onTextChanged runs next and switches to
     * the results list. While typing, results are shown, and the saved list comes back only when
     * afterTextChanged sees empty text.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (type == HOME || type == WORK) {
            binding.savedLocationTitle.visibility =
                    View.VISIBLE
            binding.savedLocationsList.visibility =
                    View.VISIBLE
            binding.searchResults.visibility =
                    View.GONE
        } else {
            binding.savedLocationTitle.visibility =
                    View.GONE
            binding.savedLocationsList.visibility =
                    View.GONE
            binding.searchResults.visibility =
                    View.VISIBLE
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        binding.savedLocationTitle.visibility = View.GONE
        binding.savedLocationsList.visibility = View.GONE
        binding.searchResults.visibility = View.VISIBLE
    }

    /**
     * With non-empty text and no search running, the search starts at once. If a search is
     * running, the search is delayed by PREDICTIVE_DELAY; each later keystroke replaces the
     * delayed task, so a burst of typing sends one request when typing stops. Empty text restores
     * the saved list for home or work, and otherwise clears the results and cancels the call.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.isNotEmpty()) {
            handler.removeCallbacks(predictiveTask)
            if (isDoingSearch) {
                predictiveTask = Runnable {
                    autoCompleteRequest?.cancel()
                    isDoingSearch = false
                    populatePredictiveResults(s)
                }
                handler.postDelayed(
                    predictiveTask, PREDICTIVE_DELAY
                )
            } else {
                populatePredictiveResults(s)
            }
        } else {
            if (type == HOME || type == WORK) {
                // The saved list view is made visible even when it holds nothing; only the title
                // depends on savedLocations having entries.
                if (savedLocations.isNotEmpty()) {
                    binding.savedLocationTitle.visibility =
                        View.VISIBLE
                } else {
                    binding.savedLocationTitle.visibility = View.GONE
                }
                binding.savedLocationsList.visibility =
                    View.VISIBLE
                binding.searchResults.visibility = View.GONE
            } else {
                binding.savedLocationTitle.visibility = View.GONE
                resultsAdapter?.clear()
                autoCompleteRequest?.cancel()
            }
        }
    }

    /**
     * Picks the title from type and isEdit, for example WORK with isEdit true gives
     * update_work_location, and shows it in upper case; any other type gives the add-new-location
     * title.
     */
    private fun updateToolbarTitle() {
        val localizedTitle = when (type) {
            HOME ->
                if (isEdit) {
                    R.string.update_home_location
                } else {
                    R.string.set_home_location
                }
            WORK ->
                if (isEdit) {
                    R.string.update_work_location
                } else {
                    R.string.set_work_location
                }
            else -> R.string.add_new_location_title
        }
        binding.savedLocationTitle.visibility = View.GONE
        nbcActivity?.toolbar?.title = getString(localizedTitle).toUpperCase()
    }

    /**
     * The saved-locations list is built only for home or work; its data arrives later through
     * getSavedLocationList. The results list is always built, and nested scrolling follows each
     * adapter's item count at this moment.
     */
    private fun setupList() {
        if (type == HOME || type == WORK) {
            savedLocationAdapter = SavedLocationListAdapter(this, savedLocations)
            binding.savedLocationsList.layoutManager = LinearLayoutManager(activity)
            binding.savedLocationsList.itemAnimator = DefaultItemAnimator()
            binding.savedLocationsList.adapter = savedLocationAdapter
            binding.savedLocationsList.isNestedScrollingEnabled = savedLocationAdapter!!.itemCount > 0
            getSavedLocationList()
        }
        resultsAdapter = TwcLocationResultsAdapter()
        binding.searchResults.layoutManager = LinearLayoutManager(activity)
        binding.searchResults.itemAnimator = DefaultItemAnimator()
        binding.searchResults.adapter = resultsAdapter
        resultsAdapter!!.setResultClickListener(this)
        binding.searchResults.isNestedScrollingEnabled = resultsAdapter!!.itemCount > 0
    }

    /**
     * Trims leading and trailing characters up to space, then collapses runs of two or more
     * whitespace characters into one space. For example "  New   York " becomes "New York", eight
     * characters, and is sent. "1234" is all digits but shorter than five, so the results are
     * cleared. "12345" is sent, "ab" is cleared, and "12a" is not all digits and has three
     * characters, so it is sent.
     */
    private fun populatePredictiveResults(s: Editable) {
        val input = s.toString().trim { it <= ' ' }.replace("\\s{2,}".toRegex(), " ")
        if (input.matches("[0-9]+".toRegex())) {
            if (input.length == ZIP_CODE_LENGTH) {
                sendSearchRequest(input)
            } else {
                resultsAdapter?.clear()
            }
        } else {
            if (input.length >= MIN_SEARCH_QUERY_CHARS) {
                sendSearchRequest(input)
            } else {
                resultsAdapter?.clear()
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. The URL comes from the weather section of the
     * manifest and has the query, language and API key added.
     */
    private fun sendSearchRequest(input: String) {
        if (isAdded) {
            val manifestUtils = ManifestUtils.getInstance()
            val manifest = manifestUtils.manifest
            val weatherConfig = manifest.weather
            val baseUrl = weatherConfig.twcLocationSearch
            // The query goes into the URL twice: once as a parameter of addParams, then again
            // in place of any %s left in the result.
            val url = UrlHelper.addParams(
                    baseUrl,
                    *arrayOf(input, UrlHelper.getLanguage(), weatherConfig.twcApiKey)
                ).replace("%s", input)
            val request =
                ApiClient.weatherApiService.getWeatherSearchResults(url)

            // The main gate is isDoingSearch, so at most one call is in flight; the other checks
            // compare the new call with the stored one and look at the adapter's state.
            if (!isDoingSearch && (autoCompleteRequest != request || resultsAdapter == null || resultsAdapter!!.itemCount != 0)) {
                autoCompleteRequest = request
                isDoingSearch = true
                request.enqueue(object : Callback<LocationSuggestionWrapper?> {
                    override fun onResponse(
                        call: Call<LocationSuggestionWrapper?>,
                        response: Response<LocationSuggestionWrapper?>
                    ) {
                        // Cleared first, so the next keystroke can search at once whatever the
                        // outcome.
                        isDoingSearch = false
                        if (response.isSuccessful) {
                            val locationWraper = response.body()
                            val locations: ArrayList<City>? =
                                locationWraper?.locationSuggestion?.cities
                            // Results are dropped if the field was emptied while the request was
                            // in flight, so old suggestions do not appear under an empty box.
                            if (locations != null && locations.isNotEmpty() && !binding.searchText.text.isNullOrEmpty()) {
                                resultsAdapter?.setNewData(locations)
                                binding.searchResults.isNestedScrollingEnabled = true
                            } else {
                                resultsAdapter?.clear()
                            }
                        } else {
                            // An unsuccessful response is only logged, and the current results
                            // stay on screen.
                            NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                        }
                    }

                    override fun onFailure(call: Call<LocationSuggestionWrapper?>, t: Throwable) {
                        isDoingSearch = false
                        NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                    }
                })
            }
        }
    }

    /**
     * The search icon and the IME search action, which arrives through onEditorAction with the
     * field's id, both run a search when the text is not blank; they hide the keyboard and set the
     * normal background first. Blank text gets the empty-search background instead. Clear empties
     * the field, which also runs afterTextChanged's empty branch, then toggles focus.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search_text, R.id.search_icon -> {
                if (binding.searchText.text != null && !StringUtils.removeWhiteSpaces(binding.searchText.text.toString())
                        .isNullOrEmpty()
                ) {
                    if (binding.searchText.hasFocus()) { // hide keyboard
                        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(binding.searchText.windowToken, 0)
                    }
                    (binding.searchText.parent as View).background =
                        ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.search_edit_text_bg
                        )
                    populatePredictiveResults(binding.searchText.text)
                } else {
                    (binding.searchText.parent as View).background =
                        ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.search_edit_text_empty_bg_search
                        )
                }
            }
            R.id.search_clear -> {
                binding.searchText.setText("")
                resultsAdapter?.clear()
                if (binding.searchText.hasFocus()) {
                    binding.searchText.clearFocus()
                } else {
                    binding.searchText.requestFocus()
                }
            }
        }
    }

    /**
     * Example: focus is gained at t=1000, which stores focusTime=1000 and shows the keyboard. A
     * loss at t=1200 is within 300 ms on the same view, so focus is requested again in a posted
     * call and the method returns without hiding the keyboard. A loss at t=1500 hides the
     * keyboard. A gain within 300 ms of the stored time does not move focusTime, but the keyboard
     * is still shown.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v?.id == R.id.search_text) {
            val currentTime = System.currentTimeMillis()
            val deltaTime = currentTime - focusTime
            if (hasFocus) {
                if (deltaTime > MIN_DELTA) {
                    focusTime = currentTime
                    focusTarget = v
                }
            } else {
                // Focus lost right after being gained: give it back to the same view
                if (deltaTime <= MIN_DELTA && v == focusTarget) {
                    focusTarget?.post { focusTarget?.requestFocus() }
                    return
                }
            }
            if (hasFocus) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(binding.searchText, 0)
            } else {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(binding.searchText.windowToken, 0)
            }
        }
    }

    /**
     * Returning true for the search action on the field consumes it; any other action or view is
     * left to the default handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (v?.id == R.id.search_text) {
                onClick(v)
                handled = true
            }
        }
        return handled
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing the menu leaves the toolbar without option items while this screen is shown.
        menu.clear()
    }

    /**
     * Wraps the chosen suggestion in a new TwcLocation stamped with the current time.
     */
    override fun onLocationClicked(selectedCity: City) {
        val searchResults = TwcLocation(TwcLocationType.TWC_LOCATION)
        searchResults.addedWhen = System.currentTimeMillis()
        searchResults.city = selectedCity
        checkHomeOrWork(searchResults)
    }

    /**
     * Only for type OTHER: a pick whose locationName equals the stored home's name defaults to
     * HOME, otherwise one that equals the work name defaults to WORK. Any other case keeps the
     * fragment's own type, and a null type gives OTHER.
     */
    private fun checkHomeOrWork(searchResults: TwcLocation) {
        val defaultType = if (type == OTHER && homeLocation?.locationName == searchResults.locationName) {
            HOME
        } else if (type == OTHER && workLocation?.locationName == searchResults.locationName) {
            WORK
        } else {
            type ?: OTHER
        }
        showBottomDialog(searchResults, defaultType)
    }

    private var addLocationBottomSheetDialogFragment: AddLocationBottomSheetDialogFragment? = null
    /**
     * The sheet is kept in a field so onUpdateFinished can dismiss it. It is shown on the child
     * fragment manager, so the fragment's AddLocationListener role is its natural target.
     */
    private fun showBottomDialog(searchResults: TwcLocation, defaultType: String) {
        addLocationBottomSheetDialogFragment = AddLocationBottomSheetDialogFragment.newInstance(
            defaultType, searchResults
        )
        addLocationBottomSheetDialogFragment?.show(
            childFragmentManager,
            BOTTOM_SHEET_FRAGMENT
        )
    }

    /**
     * Replaced whenever the Room query emits; afterTextChanged reads it to decide whether the
     * saved title is shown.
     */
    private var savedLocations: List<TwcLocation> = ArrayList()
    private var homeLocation: TwcLocation? = null
    private var workLocation: TwcLocation? = null
    private var isLocationLimitReached = false

    /**
     * Observes saved locations other than home and work for the current type. On each emission the
     * title and list are shown only if the list has entries and was already visible, so a search
     * results view is not replaced while the user types. Otherwise both are hidden.
     */
    private fun getSavedLocationList() {
        val nbcRoomDatabase: NbcRoomDatabase = NbcRoomDatabase.getInstance()
        val locationDao: LocationDao = nbcRoomDatabase.locationDao()
        locationDao.getSavedLocationExceptHomeWork(TwcLocationType.valueOf(type ?: OTHER).value).observe(this, Observer { locations ->
            run {
                savedLocations = locations
                if (!savedLocations.isNullOrEmpty() && binding.savedLocationsList.visibility == View.VISIBLE) {
                    binding.savedLocationTitle.visibility =
                        View.VISIBLE
                    binding.savedLocationsList.visibility =
                        View.VISIBLE
                } else {
                    binding.savedLocationTitle.visibility =
                        View.GONE
                    binding.savedLocationsList.visibility = View.GONE
                }
                savedLocationAdapter?.setNewData(locations)
            }
        })
    }

    override fun onSavedLocationClick(searchResults: TwcLocation?) {
        checkHomeOrWork(searchResults!!)
    }

    /**
     * Hides the keyboard before the base class handles back.
     */
    override fun onBackPressed(): Boolean {
        val imm = nbcActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.searchText.windowToken, 0)
        return super.onBackPressed()
    }

    /**
     * Called from the bottom sheet with the user's choice. The alert flag is set on the location
     * before locationUtils.updateHomeLocation receives it together with roomHandler.
     */
    override fun redirectPage(twcLocation: TwcLocation, isAlertOn: Boolean) {
        twcLocation.alertOn = isAlertOn
        locationUtils.updateHomeLocation(twcLocation, roomHandler)
    }

    /**
     * Runs only while attached to an activity. It starts the ongoing notification, reports the
     * change with "LOCATION_SELECT", dismisses the sheet, and then either finishes the activity or
     * pops one back-stack entry, as isAutoClose from the arguments says.
     */
    override fun onUpdateFinished() {
        nbcActivity?.let {
            it.startOngoingNotification()
            LocationUtils.getInstance().updateLocationChange(
                "LOCATION_SELECT"
            )
            addLocationBottomSheetDialogFragment?.dismiss()
            if (isAutoClose) {
                it.finish()
            } else {
                it.supportFragmentManager.popBackStack()
            }
        }
    }

    override fun onRemoveFinished(selectedLocationDeleted: Boolean) {
        // not needed
    }

    override fun onAddFinished() {
        // not needed
    }
}
