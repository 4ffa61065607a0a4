package com.cylara.news.twcalerts

/**
 * Why an unregister request is sent; only ONE_TIME_UNSUBSCRIBE and PRECIP_TYPE_CHANGE record
 * anything after a successful response.
 */
enum class RequestType {
    /**
     * A plain unregister: a successful response records nothing.
     */
    DEFAULT,
    ONE_TIME_UNSUBSCRIBE,
    PRECIP_TYPE_CHANGE
}
