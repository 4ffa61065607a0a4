/*
 * Shows every provider in a list sorted without regard to case, with a search box and a section
 * index. onViewCreated reads the providers from CPCHelper. If there are none, it shows an error
 * dialog that finishes the activity. Otherwise it wires up the adapter, the RecyclerView and the
 * index view. Text changes drive the adapter's filter, and section selections scroll to that
 * section's header. Each resume reports a page view to analytics.
 */
package com.cylara.news.tve.mvpd

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.conversions.TveFunnelPageView
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.other.CPCHelper
import com.cylara.news.view.SectionIndexView

class AllProvidersFragment : NbcFragment(), SectionIndexView.OnSectionIndexSelectionListener {

    companion object {
        private const val ADOBE_PAGE_NAME = "Choose Alternate Provider"

        fun newInstance(): AllProvidersFragment {
            return AllProvidersFragment()
        }
    }

    /**
     * Both fields stay null when onViewCreated takes the error path.
     */
    private var adapter: AllProvidersAdapter? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_providers_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mvpds = CPCHelper.instance.mvpds
        // A null list and an empty list both lead to the error dialog instead of the list.
        if (mvpds == null || mvpds.isEmpty()) {
            showErrorMsg()
            return
        }

        // Sorting a new list leaves the order of CPCHelper's list unchanged.
        val list = ArrayList<MVPD>()
        list.addAll(mvpds)
        // The adapter adds a header each time the first character changes, so names must be
        // sorted. A case-insensitive compare keeps "abc" and "Abd" next to each other under A.
        list.sortWith(Comparator { lhs, rhs -> lhs.name.compareTo(rhs.name, true) })
        val indexView = view.findViewById<SectionIndexView>(R.id.section_index)
        // The listener is registered only after the early return. Index callbacks therefore arrive
        // only once adapter and recyclerView are set, which the !! uses below rely on.
        indexView.setOnSectionSelectionListener(this)
        adapter = AllProvidersAdapter(activity!!, list, indexView)
        recyclerView = view.findViewById(R.id.providers_list)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = adapter
        val searchEditText = view.findViewById<EditText>(R.id.search_provider)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Every text change starts a new filter pass. The results are applied through the
                // adapter's publishResults.
                adapter!!.filter.filter(charSequence.toString())
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen reports the page again.
        val trackData = TveFunnelPageView(ADOBE_PAGE_NAME, null)
        AnalyticsManager.getInstance().trackMvpdAsState(trackData)
    }

    override fun onSectionIndexSelected(index: Int) {
        val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
        // Offset 0 puts the section header at the top. An unknown section scrolls to row 0.
        layoutManager.scrollToPositionWithOffset(adapter!!.getSectionPosition(index), 0)
    }

    private fun showErrorMsg() {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(
                activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        dialogBuilder.setTitle(getString(R.string.server_error_title))
        dialogBuilder.setMessage(getString(R.string.mvpd_error_msg))
        // Both OK and cancel close the host activity, so the user cannot stay on an empty provider
        // screen.
        dialogBuilder.setPositiveButton(R.string.ok_text, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                dialogInterface.dismiss()
                val activity: FragmentActivity? = activity
                if (activity != null && !activity.isFinishing) {
                    activity.finish()
                }
            }
        })
        dialogBuilder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialogInterface: DialogInterface?) {
                val activity: FragmentActivity? = activity
                if (activity != null && !activity.isFinishing) {
                    activity.finish()
                }
            }

        })
        // The dialog is shown only while the activity is alive. The positive button is recolored
        // afterwards because it exists only once the dialog is shown.
        val activity: FragmentActivity? = activity
        if (activity != null && !activity.isFinishing) {
            val dialog: AlertDialog = dialogBuilder.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.blue))
        }
    }

}
