/*
 * Shows an alert dialog saying weather alerts are not supported, with one OK button.
 */
package com.cylara.news.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cylara.news.R

class TwcAlertsUnsupportedDialog : DialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity!!)
            .setTitle(R.string.app_name)
            .setMessage(R.string.twc_alert_not_supported)
            .setNeutralButton(R.string.ok_text, this)
            .create()
    }

    /**
     * Only the neutral OK button is handled, and it dismisses the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEUTRAL -> {
                dialog.dismiss()
            }
        }
    }
}
