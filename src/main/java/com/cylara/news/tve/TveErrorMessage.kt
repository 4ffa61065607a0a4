package com.cylara.news.tve

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.cylara.news.R

/**
 * The error slates of the live TV player. The messages of the location-permission and log-in
 * states take the market name as their format argument (see TveErrorViewModel.getErrorMessage).
 * A null button text reads as a plain retry and a null icon as the generic error icon.
 */
enum class TveErrorMessage(
    @StringRes val message: Int,
    @StringRes val buttonText: Int?,
    @DrawableRes val icon: Int?
) {
    /**
     * Same button and icon as LOCATION_PERMISSION_AFTER_LIVE_STREAM; only the message differs.
     */
    LOCATION_PERMISSION(
        R.string.tve_location_permission_msg,
        R.string.tve_allow_location_access,
        R.drawable.ic_tve_location
    ),
    LOCATION_DISABLED(
        R.string.tve_location_disabled_msg,
        R.string.tve_turn_on_location,
        R.drawable.ic_tve_location
    ),
    CONFIG_ERROR(R.string.tve_config_error_msg, R.string.retry, null),
    /**
     * Same button as LOG_IN_AFTER_LIVE_STREAM; both messages take the market name.
     */
    LOG_IN(R.string.tve_log_in_msg, R.string.tve_log_in, null),
    /**
     * The retry slate with no icon of its own, so the generic error icon shows.
     */
    ERROR(R.string.tve_generic_error_msg, R.string.retry, null),
    LOCATION_PERMISSION_AFTER_LIVE_STREAM(
        R.string.tve_location_permission_after_live_stream_msg,
        R.string.tve_allow_location_access,
        R.drawable.ic_tve_location
    ),
    LOG_IN_AFTER_LIVE_STREAM(R.string.tve_log_in_after_live_stream_msg, R.string.tve_log_in, null)
}
