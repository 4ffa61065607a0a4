/*
 * Renders the row that opens location search for a new, home or work location. The constructor
 * binds a LocationViewModel, routes taps on the three buttons to onClick, and observes the DAO's
 * home and work LiveData for as long as the fragment's lifecycle allows. Each emission is cached
 * and mirrored as a set flag on the view model, and that cache later decides whether search opens
 * in edit mode.
 */
package com.cylara.news.viewholder

import android.view.View
import androidx.lifecycle.Observer
import com.cylara.news.R
import com.cylara.news.activity.ManageLocationActivity
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.weather.TwcLocation
import com.cylara.news.databinding.AddLocationLayoutBinding
import com.cylara.news.fragment.ManageLocationFragment
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.LocationViewModel

class AddLocationViewHolder(binding: AddLocationLayoutBinding, val fragment: ManageLocationFragment) :
    NbcRecyclerView.ViewHolder(binding.root), View.OnClickListener {

    private val viewModel: LocationViewModel by lazy { LocationViewModel() }
    private val locationDao: LocationDao by lazy { createLocationDao() }
    private var homeLocation: TwcLocation? = null
    private var workLocation: TwcLocation? = null
    /**
     * A null emission clears both the cached home location and the view model's home flag.
     */
    private val homeLocationObserver = Observer<TwcLocation> {
        homeLocation = it
        viewModel.isHomeSet = it != null
    }

    private val workLocationObserver = Observer<TwcLocation> {
        workLocation = it
        viewModel.isWorkSet = it != null
    }

    companion object {
        const val HOME = "HOME"
        const val WORK = "WORK"
        const val OTHER = "OTHER"
    }

    init {
        binding.viewModel = viewModel
        binding.addLocation.setOnClickListener(this)
        binding.homeLocation.setOnClickListener(this)
        binding.workLocation.setOnClickListener(this)

        locationDao.homeLocation.observe(fragment, homeLocationObserver)
        locationDao.workLocation.observe(fragment, workLocationObserver)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.addLocation -> launchLocationSearch(OTHER)
            R.id.homeLocation -> launchLocationSearch(HOME)
            R.id.workLocation -> launchLocationSearch(WORK)
        }
    }

    private fun launchLocationSearch(type: String) {
        val activity = fragment.activity
        // Taps are ignored unless the hosting activity is ManageLocationActivity.
        if (activity is ManageLocationActivity) {
            val edit = isEdit(type)
            activity.showSearchFragment(type, edit)
        }
    }

    /**
     * Edit mode is true only for HOME or WORK with a cached location; OTHER always opens a fresh
     * search.
     */
    private fun isEdit(type: String): Boolean {
        return when (type) {
            HOME -> homeLocation != null
            WORK -> workLocation != null
            else -> false
        }
    }
}
