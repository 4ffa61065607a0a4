/*
 * Shows a fixed grid of favourite TV providers and passes a picked provider, or a request for the
 * full list, to the hosting activity through OnProviderSelectionListener. The provider list is
 * copied at creation. The grid's adapter is attached after layout, and only if the manifest
 * supplies a logo base URL. With no providers, no URL or a layout failure reported by the adapter,
 * an error dialog appears, and dismissing it closes the activity. showMvpdGrid switches between
 * the spinner and the grid, and removes item clicks while the grid is hidden.
 */
package com.cylara.news.tve.mvpd

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cylara.cpc.core.model.MVPD
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.conversions.TveFunnelPageView
import com.cylara.news.fragment.NbcFragment
import com.cylara.news.other.CPCHelper
import com.cylara.news.utils.ManifestUtils

class FavoriteProvidersFragment : NbcFragment(), View.OnClickListener, AdapterView.OnItemClickListener, FavoriteProvidersAdapter.MvpdErrorListener {
  private var mvpds: ArrayList<MVPD>? = null
  private var adapter: FavoriteProvidersAdapter? = null
  private var mvpdGrid: GridView? = null
  private var fullListText: TextView? = null
  private var mvpdProgressBar: ProgressBar? = null
  private var errorDialog: AlertDialog? = null

  /**
   * The fragment keeps its own list; a null list from the helper leaves it empty, which later
   * leads to the error dialog.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val currentMvpds: ArrayList<MVPD>? = CPCHelper.instance.mvpds
    mvpds = ArrayList()
    currentMvpds?.let { mvpds!!.addAll(it) }
  }

  /**
   * The views found here are used with !! in later callbacks, so those callbacks rely on this
   * having run first.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.fragment_favorite_providers, container, false)
    mvpdGrid = rootView.findViewById(R.id.mvpd_grid)
    mvpdGrid!!.onItemClickListener = this
    fullListText = rootView.findViewById(R.id.see_full_list)
    mvpdProgressBar = rootView.findViewById(R.id.mvpd_progress_bar)
    return rootView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    fullListText!!.setOnClickListener(this)
    // The grid shows a fixed set of providers, so scrolling is blocked.
    mvpdGrid!!.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }

    if (mvpds.isNullOrEmpty()) {
      showErrorMsg(null, null)
    } else {

      // Posting runs this after the grid is laid out, because the adapter sizes cells from the
      // grid's height, which is zero before layout.
      mvpdGrid!!.post(object : Runnable {
        override fun run() {
          try {
            val manifestUtils: ManifestUtils = ManifestUtils.getInstance()
            val cpcLogoBaseUrl = manifestUtils.manifest.tve.cpcLogoBaseImageUrl
            // An empty URL, or a NullPointerException while reading the manifest, falls through to
            // the error dialog.
            if (cpcLogoBaseUrl.isNotEmpty()) {
              adapter = FavoriteProvidersAdapter(cpcLogoBaseUrl, mvpds!!, this@FavoriteProvidersFragment)
              mvpdGrid!!.adapter = adapter
              return
            }
          } catch (e: NullPointerException) {
            // Ignore. Let's show the error msg below
          }

          showErrorMsg(null, null)
        }
      })

    }// End else
  }

  override fun onResume() {
    super.onResume()
    AnalyticsManager.getInstance().trackMvpdAsState(TveFunnelPageView("Open MVPD Selector", null))
  }

  /**
   * The position indexes the same list the adapter was built on, so it matches the tapped cell.
   */
  override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
    if (activity == null) {
      return
    }

    if (mvpds.isNullOrEmpty()) {
      showErrorMsg(null, null)
      return
    }
    val selectedProvider = mvpds!![position]
    (activity as OnProviderSelectionListener).onProviderSelected(selectedProvider)
  }

  /**
   * Returns early so dialogs never stack and none opens on a finishing activity. If either the
   * title or the message is empty, both are replaced: a title with a null message still shows the
   * default pair.
   */
  override fun showErrorMsg(title: String?, message: String?) {
    var message = message
    var title = title
    val isErrorDialogShowing = errorDialog != null && errorDialog?.isShowing!!
    val isActivityFinishing = activity == null || activity?.isFinishing!!
    if (isErrorDialogShowing || isActivityFinishing) {
      return
    }

    if (title.isNullOrEmpty() || message.isNullOrEmpty()) {
      title = getString(R.string.mvpd_error_title)
      message = getString(R.string.mvpd_error_msg)
    }

    val dialogBuilder = AlertDialog.Builder(activity,
        android.R.style.Theme_Material_Light_Dialog_Alert)
    dialogBuilder.setTitle(title)
    dialogBuilder.setMessage(message)
    // Confirming the error leaves the screen, because the grid cannot be used in this state.
    dialogBuilder.setPositiveButton(R.string.ok_text, object : DialogInterface.OnClickListener {
      override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        if (activity != null && !activity!!.isFinishing) {
          activity?.finish()
        }
      }
    })

    // The activity is checked again here so the dialog is attached only to a live activity.
    val currentActivity = activity
    if (currentActivity != null && !currentActivity.isFinishing) {
      errorDialog = dialogBuilder.show()
      errorDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(currentActivity, R.color.blue))
      // Cancelling with back or an outside tap also finishes the activity, so every way out of the
      // dialog leaves the screen.
      errorDialog!!.setOnCancelListener(DialogInterface.OnCancelListener { currentActivity.finish() })
    }
  }

  override fun onClick(v: View) {

    if (activity == null) {
      return
    }

    // Only the full-list link is handled; clicks from other views are ignored.
    when (v.id) {
    // Check to make sure the view's container is an instance of the listener.
    // That way we prevent unexpected behavior if another view that has a click listener
    // is added to this view.
      R.id.see_full_list -> if (activity is OnProviderSelectionListener) {
        val currentActivity = activity as OnProviderSelectionListener
        currentActivity.onShowAllProviders()
      }
    }
  }

  override fun showMvpdGrid(doShow: Boolean) {
    // The grid is shown only when no error dialog is open. Otherwise the spinner stays visible and
    // item clicks are detached, so taps cannot reach a grid the user cannot see.
    if (doShow && (errorDialog == null || !errorDialog!!.isShowing)) {
      mvpdProgressBar!!.visibility = View.GONE
      mvpdGrid!!.visibility = View.VISIBLE
      mvpdGrid!!.onItemClickListener = this
    } else {
      mvpdProgressBar!!.visibility = View.VISIBLE
      mvpdGrid!!.visibility = View.INVISIBLE
      mvpdGrid!!.onItemClickListener = null
    }
  }


  interface OnProviderSelectionListener {

    fun onProviderSelected(selectedProvider: MVPD?)

    fun onShowAllProviders()
  }
}
