/*
 * Shows an alert whose buttons either open the settings screen through Launcher or just close.
 * Title and message are read from the arguments Bundle, and each is passed through toNonNull with
 * a string resource.
 */
package com.cylara.news.fragment

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.cylara.news.R
import com.cylara.news.extensions.toNonNull
import com.cylara.news.other.Launcher

class NbcNotificationPermissionDialog : DialogFragment() {

    companion object {
        const val TITLE = "title"
        const val MESSAGE = "Message"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        // Without arguments both reads yield null instead of throwing.
        val title = args?.getString(TITLE)
        val message = args?.getString(MESSAGE)
        val builder =  AlertDialog.Builder(activity!!)
            .setTitle(title.toNonNull(getString(R.string.manage_location_notification_title)))
            .setMessage(message.toNonNull(getString(R.string.manage_location_notification_message)))
            .setPositiveButton(getString(R.string.settings)) { dialog, _->
                dialog.dismiss()
                // Dismiss runs first; no result goes back to the caller, since this class has no
                // listener.
                Launcher.launchSettingsScreen(activity)
            }
            .setNegativeButton(getString(R.string.manage_location_notification_negative) ) { dialog, _ ->
                dialog.dismiss()
            }
        return builder.create()
    }
}
