/*
 * Second step of the app feedback flow: shows either a rate-the-app prompt or a send-feedback
 * prompt, depending on the answer given in EnjoyAppDialog. newInstance packs the page name and the
 * positive flag into arguments, onCreate unpacks them and loads the manifest, and onCreateDialog
 * picks the description text from the flag. Each known button tap dismisses the dialog, logs an
 * analytics action, writes a new opinion state and zeroes the visit count. That state selects the
 * manifest threshold EnjoyDialogHelper.canShowEnjoyPopUp uses next time.
 */
package com.cylara.news.feedback

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.Launcher
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.ReportingUtils
import com.cylara.news.utils.SharedPreferences

class RateAppDialog : DialogFragment(), View.OnClickListener {
    private val prefs = SharedPreferences.getInstance()
    private val analyticsManager =
        AnalyticsManager.getInstance()
    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateDialog and before any
     * click, so onClick can read it.
     */
    private lateinit var manifest: Manifest
    private var isUserEnjoyedApp = false
    private var pageName: String? = null

    companion object {
        private const val ARGS_IS_FEEDBACK_POSITIVE = "is_feedback_positive"
        private const val ARGS_PAGE_NAME = "page_name"

        fun newInstance(
            pageName: String,
            isFeedbackPositive: Boolean
        ): RateAppDialog {
            val enjoyAppDialog = RateAppDialog()
            val args = Bundle()
            args.putString(ARGS_PAGE_NAME, pageName)
            args.putBoolean(ARGS_IS_FEEDBACK_POSITIVE, isFeedbackPositive)
            enjoyAppDialog.arguments = args
            return enjoyAppDialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manifest = ManifestUtils.getInstance().manifest
        val args = arguments
        // Missing arguments count as a negative answer, so the dialog falls back to the feedback
        // wording and the email branch.
        isUserEnjoyedApp = args != null && args.getBoolean(ARGS_IS_FEEDBACK_POSITIVE)
        pageName = args?.getString(ARGS_PAGE_NAME)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // For example, newInstance(page, true) shows rate_the_app_description, while
        // newInstance(page, false) shows rate_the_app_negative_description.
        val descriptionRes = if (isUserEnjoyedApp) R.string.rate_the_app_description else R.string.rate_the_app_negative_description
        val view = LayoutInflater.from(activity).inflate(R.layout.rate_app_dialog, null)
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val descTxtView = view.findViewById<View>(R.id.description) as TextView
        descTxtView.setText(descriptionRes)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        // Not cancelable, so closing it goes through one of the two buttons, each of which records
        // a state.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<View>(R.id.sure_button).setOnClickListener(this)
        dialog.findViewById<View>(R.id.no_thanks_button).setOnClickListener(this)
        dialog.show()
        return dialog
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sure_button -> {
                dialog?.dismiss()
                if (isUserEnjoyedApp) {
                    analyticsManager.trackAction("rate: yes", "app feedback")
                    // STATE_RATE makes the next popup wait for manifest.enjoyPopupAnsRateCount
                    // visits before the enjoy question can appear again.
                    EnjoyDialogHelper.updateUserOpinionState(
                        prefs,
                        EnjoyDialogHelper.STATE_RATE
                    )
                    EnjoyDialogHelper.resetVisitCount(prefs)
                    Launcher.launchPlayStoreLink(context as NbcActivity?)
                } else {
                    analyticsManager.trackAction("feedback: yes", "app feedback")
                    // STATE_FEEDBACK selects manifest.enjoyPopupAnsFeedbackCount as the next
                    // threshold.
                    EnjoyDialogHelper.updateUserOpinionState(
                        prefs,
                        EnjoyDialogHelper.STATE_FEEDBACK
                    )
                    EnjoyDialogHelper.resetVisitCount(prefs)
                    val subject = resources.getString(R.string.app_name) +
                            " App Feedback"
                    // The page name carries the (f) or (s) prefix added by EnjoyAppDialog, so the
                    // email text shows which popup round produced it; the recipient address comes
                    // from the manifest.
                    val body: String = ReportingUtils.getLikeUsFeedbackEmailText(context, pageName)
                    Launcher.launchMailActivityWithBody(
                        context as NbcActivity?,
                        manifest.enjoyPopupFeedbackEmailId,
                        subject,
                        body
                    )
                }
            }
            R.id.no_thanks_button -> {
                dialog?.dismiss()
                if (isUserEnjoyedApp) {
                    analyticsManager.trackAction("rate: no", "app feedback")
                } else {
                    analyticsManager.trackAction("feedback: no", "app feedback")
                }
                // Declining either prompt sets STATE_ANSWER_NONE, the same state EnjoyAppDialog
                // sets, so the enjoyPopupAnsNoneCount threshold applies next.
                EnjoyDialogHelper.updateUserOpinionState(
                    prefs,
                    EnjoyDialogHelper.STATE_ANSWER_NONE
                )
                EnjoyDialogHelper.resetVisitCount(prefs)
            }
            else -> {
            }
        }
    }
}
