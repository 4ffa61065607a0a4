package com.cylara.news.activity

import android.content.DialogInterface

/**
 * "Dismiss" of the push error dialog.
 */
object DismissClickListener : DialogInterface.OnClickListener {

    /**
     * Every button index only dismisses.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
