package com.cylara.news.utils

/**
 * App logging; forwards to android.util.Log and accepts null messages (e.g. Throwable.message).
 */
object Log {

    @JvmStatic
    fun d(tag: String?, message: String?) {
        // The platform logger does not accept a null message, so null is logged as an empty
        // string.
        android.util.Log.d(tag, message.orEmpty())
    }

    @JvmStatic
    fun w(tag: String?, message: String?) {
        android.util.Log.w(tag, message.orEmpty())
    }

    @JvmStatic
    fun e(tag: String?, message: String?) {
        android.util.Log.e(tag, message.orEmpty())
    }
}
