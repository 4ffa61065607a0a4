package com.cylara.news.enums

/**
 * Why a push notification or deep link could not be opened.
 */
enum class PushFailureType {
    /**
     * Passed to DeepLinkingHelper.Listener.onFailure together with the content id, if there is
     * one.
     */
    NETWORK_ERROR,
    MALFORMED_URL,
    ARTICLE_NOT_AVAILABLE
}
