package com.cylara.news.onboarding

import android.content.DialogInterface

/**
 * OK of the onboarding error dialog: onboarding can't go on, so the screen closes.
 */
class FinishErrorDialogListener(private val activity: OnBoardingActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Closing the screen ends onboarding; nothing is retried.
        activity.finish()
    }
}
