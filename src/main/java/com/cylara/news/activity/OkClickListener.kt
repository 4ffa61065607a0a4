/*
 * Single stateless listener that closes whichever dialog it is set on, whatever button index
 * arrives.
 */
package com.cylara.news.activity

import android.content.DialogInterface

/**
 * "OK" of the article-not-available dialog.
 */
object OkClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
