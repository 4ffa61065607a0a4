/*
 * Wraps the platform toast so callers show a long-duration message with one static call.
 */
package com.cylara.news.utils

import android.content.Context

object Toast {
    @JvmStatic
    fun makeToast(context: Context, message: String?) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun makeDebugToast(context: Context, message: String?) {
    }
}
