/*
 * Asks the user whether they enjoy the app and passes the answer on to the rating flow. The
 * overridden show lets the popup appear only when the per-session flag is unset and
 * EnjoyDialogHelper.canShowEnjoyPopUp matches the stored visit count against the manifest
 * threshold for the stored opinion state. It then marks the session, sets the state to
 * STATE_ANSWER_NONE and zeroes the count before the fragment is shown. A yes or no tap opens
 * RateAppDialog with a positive or negative flag, while dismiss only records analytics.
 */
package com.cylara.news.feedback

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences

class EnjoyAppDialog : DialogFragment(), View.OnClickListener {
    private val prefs = SharedPreferences.getInstance()
    private val analyticsManager = AnalyticsManager.getInstance()
    private val manifest = ManifestUtils.getInstance().manifest

    /**
     * Read once when the fragment object is constructed, so show compares the count stored at that
     * moment, not any later update.
     */
    private val visitCount = prefs.getInt("app_visit_count", 0)

    private var pageName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        pageName = args?.getString(ARGS_PAGE_NAME)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity!!).inflate(R.layout.enjoying_app_dialog, null)
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        // Neither back press nor an outside touch closes the dialog, so it goes away only through
        // one of its buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<View>(R.id.yes_button).setOnClickListener(this)
        dialog.findViewById<View>(R.id.no_button).setOnClickListener(this)
        val dismissButton = dialog.findViewById<View>(R.id.dismiss_button)
        // The dismiss button gets a listener only when the manifest enables it; otherwise
        // getDismissButtonVisibility hides it with GONE.
        if (manifest.isEnjoyPopupShowDismiss) {
            dismissButton.setOnClickListener(this)
        }
        dismissButton.visibility = EnjoyDialogHelper.getDismissButtonVisibility(manifest)
        dialog.show()
        return dialog
    }

    override fun onClick(v: View) {
        // Prefixes the page name with "(f) " when the stored opinion state is STATE_FIRST_TIME at
        // tap time, else with "(s) ", so "Home" becomes "(s) Home" in the second case.
        val pageNameIndicator =
            EnjoyDialogHelper.getFormattedPageName(pageName ?: "", prefs)
        when (v.id) {
            R.id.yes_button -> {
                dialog?.dismiss()
                analyticsManager.trackAction("enjoy: yes", "app feedback")
                // RateAppDialog is shown only while this fragment still has a FragmentManager; the
                // tag tells the positive and negative instances apart.
                val ft = fragmentManager
                ft?.let { RateAppDialog.newInstance(pageNameIndicator, true).show(
                    it, "PositiveRateAppDialog") }
            }
            R.id.no_button -> {
                dialog?.dismiss()
                analyticsManager.trackAction("enjoy: no", "app feedback")
                val ft = fragmentManager
                ft?.let { RateAppDialog.newInstance(pageNameIndicator, false).show(
                    it, "NegativeRateAppDialog") }
            }
            R.id.dismiss_button -> {
                dialog?.dismiss()
                analyticsManager.trackAction("enjoy: dismiss", "app feedback")
            }
            else -> {
            }
        }
        // Runs for every button; RateAppDialog's own buttons later overwrite this state when the
        // user answers there.
        EnjoyDialogHelper.updateUserOpinionState(
            prefs,
            EnjoyDialogHelper.STATE_ANSWER_NONE
        )
        EnjoyDialogHelper.resetVisitCount(prefs)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val userOpinionState =
            prefs.getString("USER_OPINION_STATE", EnjoyDialogHelper.STATE_FIRST_TIME)
        // The check uses exact equality: with state STATE_FIRST_TIME and
        // manifest.enjoyPopupFirstTimeCount of 3, only a visit count of exactly 3 opens the popup.
        if (!isDialogShownInCurrentSession &&
            EnjoyDialogHelper.canShowEnjoyPopUp(
                visitCount,
                userOpinionState,
                manifest
            )
        ) {
            //Set pref to make sure popup is not shown in current session.
            prefs.put("enjoy_app_dialog", true)
            EnjoyDialogHelper.updateUserOpinionState(
                prefs,
                EnjoyDialogHelper.STATE_ANSWER_NONE
            )
            EnjoyDialogHelper.resetVisitCount(prefs)
            super.show(manager, tag)
        }
    }

    /**
     * Check below pref to make sure popup is not shown in current session
     * @return true if dialog is shown else false
     */
    private val isDialogShownInCurrentSession: Boolean
        /**
         * Cleared at each launch by EnjoyDialogHelper.initEnjoyingPopUpSetUp.
         */
        private get() = prefs.getBoolean(
            "enjoy_app_dialog",
            false
        )

    companion object {

        private const val ARGS_PAGE_NAME = "page_name"

        // The page name travels in the arguments bundle, which the framework keeps when it
        // re-creates the fragment, and onCreate reads it back.
        fun newInstance(pageName: String): EnjoyAppDialog {
            val enjoyAppDialog = EnjoyAppDialog()
            val args = Bundle()
            args.putString(ARGS_PAGE_NAME, pageName)
            enjoyAppDialog.arguments = args
            return enjoyAppDialog
        }
    }
}
