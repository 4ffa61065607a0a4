package com.cylara.news.model.manifest

/**
 * The alerts inbox: whether it is offered, and how long a message is kept, in milliseconds.
 */
class AlertsInbox {
    var isEnabled: Boolean = false
    /**
     * 0 when omitted; seven days would be 7 * 24 * 3600 * 1000 = 604800000.
     */
    var expireTimeMillis: Long = 0
}
