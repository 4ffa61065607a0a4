package com.cylara.news.model.weather

/**
 * The market's weather alert counts: general weather alerts and school closings.
 */
class Alerts {
    /**
     * Both summaries start empty, each with a count of zero.
     */
    var generalWeatherAlertsSummary: AlertSummary = AlertSummary()
    var schoolAlertSummary: AlertSummary = AlertSummary()
}
