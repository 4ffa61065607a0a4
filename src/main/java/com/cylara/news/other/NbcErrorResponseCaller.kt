package com.cylara.news.other

import com.cylara.news.utils.Log
import retrofit2.Response

/**
 * Logs failed requests in one format: the URL with either the HTTP status and error body or the
 * thrown error.
 */
object NbcErrorResponseCaller {

    private val LOG_TAG = NbcErrorResponseCaller::class.java.simpleName

    fun logError(url: String?, response: Response<*>?) {
        if (response == null) {
            Log.e(LOG_TAG, "Error - no response, Url - ${url.orEmpty()}")
            return
        }
        // The error body can be read only once; reading it here leaves it empty for later readers.
        val errorBody = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        Log.e(LOG_TAG, "Error - ${response.code()} ${response.message()}, Url - ${url.orEmpty()}" +
                if (errorBody.isNullOrEmpty()) "" else ", Body - $errorBody")
    }

    fun logError(url: String?, throwable: Throwable?) {
        Log.e(LOG_TAG, "Error - ${throwable?.javaClass?.simpleName}: ${throwable?.message}, Url - ${url.orEmpty()}")
    }
}
