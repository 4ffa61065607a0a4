package com.cylara.news.model.weather

/**
 * How many alerts of one kind are active in the market.
 */
class AlertSummary {
    /**
     * Zero until a count is set, so no alerts by default.
     */
    var count: Int = 0
}
