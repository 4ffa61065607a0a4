/*
 * Observable view model behind the TVE error view: callers assign tveErrorMessage, and the getters
 * derive button text, icon and message from it, with generic fallbacks when it is null. A click on
 * the error button is routed by the same message to one ErrorListener callback, so errorListener
 * must be set first or clicks do nothing.
 */
package com.cylara.news.tve

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.databinding.BaseObservable
import com.cylara.news.NbcNews
import com.cylara.news.R

class TveErrorViewModel(private val context: Context) : BaseObservable() {
    var errorListener: ErrorListener? = null

    var tveErrorMessage: TveErrorMessage? = null
        set(value) {
            field = value
            // notifyChange invalidates every bound property, so button text, icon and message all
            // refresh from this one assignment.
            notifyChange()
        }

    interface ErrorListener {
        fun onRequestLocationAccess()

        fun onRequestLocationPermission()

        fun onLogin()

        fun onLoginAfterFreeLiveStream()

        fun onRetry(errorState: TveErrorMessage)

        fun onAutoPlayEnable()
    }

    fun getButtonText(): String {
        // Uses the message's buttonText resource when it has one, else the retry string.
        return tveErrorMessage?.buttonText?.let { context.getString(it) } ?: context.getString(R.string.retry)
    }

    @DrawableRes
    fun getIconRes(): Int {
        return tveErrorMessage?.icon ?: R.drawable.ic_tve_error
    }

    fun getErrorMessage(): String {
        return tveErrorMessage?.let {
            when (it) {
                // These four messages take the market name as a format argument, so a string with
                // a placeholder gets e.g. the NECN network name filled in; the next group is
                // formatted with no argument.
                TveErrorMessage.LOCATION_PERMISSION,
                TveErrorMessage.LOG_IN,
                TveErrorMessage.LOG_IN_AFTER_LIVE_STREAM,
                TveErrorMessage.LOCATION_PERMISSION_AFTER_LIVE_STREAM -> context.getString(it.message, getMarketName())

                TveErrorMessage.ERROR,
                TveErrorMessage.CONFIG_ERROR,
                TveErrorMessage.LOCATION_DISABLED -> context.getString(it.message)

                else -> context.getString(R.string.tve_generic_error_msg)
            }
        } ?: context.getString(R.string.tve_generic_error_msg)
    }

    fun onErrorButtonClicked() {
        errorListener?.let { errorListener ->
            tveErrorMessage?.let {
                when (it) {
                    TveErrorMessage.ERROR,
                    TveErrorMessage.CONFIG_ERROR -> errorListener.onRetry(tveErrorMessage!!)

                    TveErrorMessage.LOCATION_DISABLED -> errorListener.onRequestLocationAccess()

                    TveErrorMessage.LOG_IN -> errorListener.onLogin()

                    TveErrorMessage.LOG_IN_AFTER_LIVE_STREAM -> errorListener.onLoginAfterFreeLiveStream()
                    TveErrorMessage.LOCATION_PERMISSION_AFTER_LIVE_STREAM -> errorListener.onRequestLocationPermission()
                    TveErrorMessage.LOCATION_PERMISSION -> errorListener.onRequestLocationPermission()

                    else -> {
                    }
                }
            }
        }
    }

    fun getMarketName(): String {
        // Telemundo is checked before NECN, so if both flags were true Telemundo wins; with
        // neither set the NBC name is used.
        @StringRes val networkNameRes = when {
            NbcNews.isTelemundo -> R.string.network_telemundo
            NbcNews.isNecn -> R.string.network_necn
            else -> R.string.network_nbc
        }

        return context.getString(networkNameRes)
    }
}
